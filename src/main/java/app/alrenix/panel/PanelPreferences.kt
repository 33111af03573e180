/*
 * Keeps the panel pairing state of the device in one private SharedPreferences file and exposes it
 * as typed properties. savePairing writes a new pairing and resets the sync and licence
 * bookkeeping in one synchronous commit. applyStatus merges later server status into that state,
 * and clearPairing wipes everything except the install salt. Before pairing succeeds,
 * idempotencyKeyFor keeps one request key per pairing code, so a retried request reuses the same
 * key. Readers can take a snapshot() or collect changes() to learn when any key was written.
 */
package app.alrenix.panel

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

/**
 * What alrenix remembers about the panel it is paired with.
 */
class PanelPreferences(context: Context) {

    /**
     * The application context is used so the preferences object does not keep a reference to an
     * activity or service that was passed in.
     */
    private val prefs = context.applicationContext
        .getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)

    val deviceId: String get() = prefs.getString(K_DEVICE_ID, "") ?: ""
    /**
     * Pairing is judged only by a non-empty device id, which savePairing writes and clearPairing
     * removes.
     */
    val isPaired: Boolean get() = deviceId.isNotEmpty()

    /**
     * Zero means no pairing time is stored.
     */
    val pairedAt: Long get() = prefs.getLong(K_PAIRED_AT, 0)

    val licenceCode: String get() = prefs.getString(K_LICENCE, "") ?: ""

    // -- Licence activation --
    //
    // Records the moment of the last licence-carrying attempt and the
    // problem it hit; `clearLicenceAttempt` drops both again.

    val licenceTriedAt: Long get() = prefs.getLong(K_LICENCE_TRIED_AT, 0)

    /**
     * A stored name that matches no LicenceProblem entry reads as null, the same as no recorded
     * problem.
     */
    val licenceProblem: LicenceProblem?
        get() = prefs.getString(K_LICENCE_PROBLEM, null)
            ?.let { raw -> LicenceProblem.entries.firstOrNull { it.name == raw } }

    /**
     * Overwrites any earlier attempt, so only the latest time and problem are kept.
     */
    fun noteLicenceAttempt(now: Long, problem: LicenceProblem) {
        prefs.edit()
            .putLong(K_LICENCE_TRIED_AT, now)
            .putString(K_LICENCE_PROBLEM, problem.name)
            .apply()
    }

    /** A licence-carrying request succeeded: whatever went wrong is over. */
    fun clearLicenceAttempt() {
        // Returns early when neither key is stored, so a success with nothing to clear costs no
        // edit.
        if (!prefs.contains(K_LICENCE_TRIED_AT) && !prefs.contains(K_LICENCE_PROBLEM)) return
        prefs.edit()
            .remove(K_LICENCE_TRIED_AT)
            .remove(K_LICENCE_PROBLEM)
            .apply()
    }

    /**
     * Defaults to true when never written, and savePairing also sets it to true explicitly.
     */
    var syncEnabled: Boolean
        get() = prefs.getBoolean(K_SYNC_ENABLED, true)
        set(value) = prefs.edit().putBoolean(K_SYNC_ENABLED, value).apply()

    var wifiOnly: Boolean
        get() = prefs.getBoolean(K_WIFI_ONLY, false)
        set(value) = prefs.edit().putBoolean(K_WIFI_ONLY, value).apply()

    /** Last-known policy ceiling; the default policy's before the first pairing. */
    val maxFileMB: Int
        get() = prefs.getInt(K_MAX_FILE_MB, PanelApi.DEFAULT_POLICY.maxFileMB)

    var lastSuccessAt: Long
        get() = prefs.getLong(K_LAST_SUCCESS, 0)
        set(value) = prefs.edit().putLong(K_LAST_SUCCESS, value).apply()

    var lastError: String?
        get() = prefs.getString(K_LAST_ERROR, null)
        set(value) = prefs.edit().putString(K_LAST_ERROR, value).apply()

    /** Why uploads stopped. */
    var blockedReason: String?
        get() = prefs.getString(K_BLOCKED, null)
        set(value) = prefs.edit().putString(K_BLOCKED, value).apply()

    var lastHeartbeatAt: Long
        get() = prefs.getLong(K_LAST_HEARTBEAT, 0)
        set(value) = prefs.edit().putLong(K_LAST_HEARTBEAT, value).apply()

    /** Notice left behind when the pairing was ended by [clearPairing]. */
    var revokedNotice: String?
        get() = prefs.getString(K_REVOKED_NOTICE, null)
        set(value) = prefs.edit().putString(K_REVOKED_NOTICE, value).apply()

    // -- Pairing-request idempotency --

    /**
     * One UUID per install, generated on first use and kept across
     * [clearPairing].
     */
    val installSalt: String
        get() = prefs.getString(K_INSTALL_SALT, null) ?: synchronized(LOCK) {
            // The value is read again under the lock so that two threads that both missed it agree
            // on one UUID. commit finishes the write before the lock is released.
            prefs.getString(K_INSTALL_SALT, null) ?: UUID.randomUUID().toString()
                .also { prefs.edit().putString(K_INSTALL_SALT, it).commit() }
        }

    /**
     * The Idempotency-Key for a pairing code, generated once per pairing
     * code and kept until pairing succeeds. A changed code gets a fresh key.
     */
    fun idempotencyKeyFor(code: String): String {
        // The stored key is reused only while the stored code equals this one. For example,
        // retrying code "A" returns the key saved for "A", while code "B" replaces both entries.
        if (prefs.getString(K_PAIR_CODE, null) == code) {
            prefs.getString(K_PAIR_KEY, null)?.let { return it }
        }
        // A new key is also generated when the code matches but no key is stored.
        val key = UUID.randomUUID().toString()
        // commit, not apply, makes the key durable before it is returned, so a retry after the
        // process restarts finds the same key.
        prefs.edit()
            .putString(K_PAIR_CODE, code)
            .putString(K_PAIR_KEY, key)
            .commit()
        return key
    }

    /**
     * commit puts the whole pairing on disk before the call returns. Removing the pending code and
     * key ends the idempotency window. Removing the storage status makes snapshot report it as
     * unknown until applyStatus runs.
     */
    fun savePairing(pairing: PanelApi.Pairing, now: Long) {
        prefs.edit()
            .putString(K_DEVICE_ID, pairing.deviceId)
            .putString(K_ORG, pairing.orgName)
            .putString(K_PERSON, pairing.personName)
            .putString(K_LICENCE, pairing.licenceCode)
            .putLong(K_PAIRED_AT, now)
            .putBoolean(K_SYNC_ENABLED, true) // pairing opts the device in
            .putBoolean(K_WIFI_ONLY, pairing.uploadPolicy.wifiOnly)
            .putInt(K_MAX_FILE_MB, pairing.uploadPolicy.maxFileMB)
            .remove(K_STORAGE_CONNECTED)
            .remove(K_STORAGE_PROVIDER)
            .putBoolean(K_UPLOADS_ENABLED, true)
            .remove(K_LAST_SUCCESS)
            .remove(K_LAST_ERROR)
            .remove(K_BLOCKED)
            .remove(K_LAST_HEARTBEAT)
            .remove(K_REVOKED_NOTICE)
            .remove(K_PAIR_CODE)
            .remove(K_PAIR_KEY)
            .remove(K_LICENCE_TRIED_AT)
            .remove(K_LICENCE_PROBLEM)
            .commit()
    }

    fun applyStatus(status: PanelApi.Status) {
        // A status without a licence counts as an empty code, so it clears a stored licence.
        val newLicence = status.licenceCode ?: ""
        val editor = prefs.edit()
        // Null org or person names leave the stored values unchanged instead of erasing them.
        status.orgName?.let { editor.putString(K_ORG, it) }
        status.personName?.let { editor.putString(K_PERSON, it) }
        if (newLicence != licenceCode) {
            // A changed licence makes older failed activation attempts
            // irrelevant.
            editor.putString(K_LICENCE, newLicence)
            editor.remove(K_LICENCE_TRIED_AT).remove(K_LICENCE_PROBLEM)
        }
        editor.putBoolean(K_STORAGE_CONNECTED, status.storageConnected)
        // putString returns the editor, so the elvis branch runs only when the provider is null,
        // and then it removes the stored provider.
        status.storageProvider?.let { editor.putString(K_STORAGE_PROVIDER, it) }
            ?: editor.remove(K_STORAGE_PROVIDER)
        editor.putBoolean(K_UPLOADS_ENABLED, status.uploadsEnabled)
        // Only the file-size ceiling is taken from a status policy; wifiOnly keeps whatever
        // pairing or the user set.
        status.uploadPolicy?.let { editor.putInt(K_MAX_FILE_MB, it.maxFileMB) }
        // apply writes asynchronously, unlike savePairing and clearPairing, which commit.
        editor.apply()
    }

    /** End the pairing locally. */
    fun clearPairing(notice: String?) {
        // Everything goes except the install salt.
        val installSalt = installSalt
        // In one edit, clear() takes effect before that edit's puts, so the salt and the optional
        // notice survive the wipe.
        val editor = prefs.edit().clear().putString(K_INSTALL_SALT, installSalt)
        notice?.let { editor.putString(K_REVOKED_NOTICE, it) }
        editor.commit()
    }

    /**
     * Emits one Unit per changed key without saying which key changed, so collectors re-read the
     * values themselves.
     */
    fun changes(): Flow<Unit> = callbackFlow {
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
            trySend(Unit)
        }
        // The listener stays referenced by the awaitClose block for as long as the flow is
        // collected. This matters because SharedPreferences does not keep a strong reference to
        // registered listeners.
        prefs.registerOnSharedPreferenceChangeListener(listener)
        awaitClose { prefs.unregisterOnSharedPreferenceChangeListener(listener) }
    }

    companion object {
        const val FILE_NAME = "panel_sync_v1"

        /**
         * Held in the companion, so installSalt generation is serialised even across separate
         * PanelPreferences instances.
         */
        private val LOCK = Any()

        private const val K_DEVICE_ID = "device_id"
        private const val K_INSTALL_SALT = "install_salt"
        private const val K_ORG = "org_name"
        private const val K_PERSON = "person_name"
        private const val K_LICENCE = "licence_code"
        private const val K_PAIRED_AT = "paired_at"
        private const val K_LICENCE_TRIED_AT = "licence_tried_at"
        private const val K_LICENCE_PROBLEM = "licence_problem"
        private const val K_SYNC_ENABLED = "sync_enabled"
        private const val K_WIFI_ONLY = "wifi_only"
        private const val K_MAX_FILE_MB = "max_file_mb"
        private const val K_STORAGE_CONNECTED = "storage_connected"
        private const val K_STORAGE_PROVIDER = "storage_provider"
        private const val K_UPLOADS_ENABLED = "uploads_enabled"
        private const val K_LAST_SUCCESS = "last_success_at"
        private const val K_LAST_ERROR = "last_error"
        private const val K_BLOCKED = "blocked_reason"
        private const val K_LAST_HEARTBEAT = "last_heartbeat_at"
        private const val K_REVOKED_NOTICE = "revoked_notice"
        private const val K_PAIR_CODE = "pending_pair_code"
        private const val K_PAIR_KEY = "pending_pair_key"
    }

    /**
     * Plain values copied at one call of snapshot(); later writes do not change them.
     */
    data class Snapshot(
        val deviceId: String,
        val orgName: String,
        val personName: String,
        val licenceCode: String,
        val pairedAt: Long,
        val syncEnabled: Boolean,
        val wifiOnly: Boolean,
        val maxFileMB: Int,
        val storageConnected: Boolean?, // null = unknown until first status refresh
        val storageProvider: String?,
        val uploadsEnabled: Boolean,
        val lastSuccessAt: Long,
        val lastError: String?,
        val blockedReason: String?,
        val revokedNotice: String?,
        val licenceProblem: LicenceProblem? = null,
    ) {
        /**
         * Same rule as PanelPreferences.isPaired, applied to the copied id.
         */
        val isPaired: Boolean get() = deviceId.isNotEmpty()
    }

    /**
     * storageConnected is null only while its key is absent, which is the case after savePairing
     * or clearPairing and before the first applyStatus. uploadsEnabled reads as true when absent.
     */
    fun snapshot(): Snapshot = Snapshot(
        deviceId = deviceId,
        orgName = prefs.getString(K_ORG, "") ?: "",
        personName = prefs.getString(K_PERSON, "") ?: "",
        licenceCode = prefs.getString(K_LICENCE, "") ?: "",
        pairedAt = pairedAt,
        syncEnabled = syncEnabled,
        wifiOnly = wifiOnly,
        maxFileMB = maxFileMB,
        storageConnected = if (prefs.contains(K_STORAGE_CONNECTED))
            prefs.getBoolean(K_STORAGE_CONNECTED, false) else null,
        storageProvider = prefs.getString(K_STORAGE_PROVIDER, null),
        uploadsEnabled = prefs.getBoolean(K_UPLOADS_ENABLED, true),
        lastSuccessAt = lastSuccessAt,
        lastError = lastError,
        blockedReason = blockedReason,
        revokedNotice = revokedNotice,
        licenceProblem = licenceProblem,
    )
}
