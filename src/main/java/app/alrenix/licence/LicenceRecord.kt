/*
 * Holds the licence state kept between launches and converts it to and from a versioned JSON
 * string. toJson writes nullable fields only when they are set and stores the lock by its wire
 * string; fromJson reads every field back with defaults, so text with missing keys or an unknown
 * lock string still loads. A record therefore round-trips except where empty strings or unreadable
 * numbers are normalised on the way back in.
 */
package app.alrenix.licence

import org.json.JSONObject

/**
 * Persisted licence state, serialised to and from JSON.
 */
data class LicenceRecord(
    /** Server-issued licence token, if any. */
    val token: String? = null,
    /** The code string the user entered, if any. */
    val code: String? = null,
    /** This device's first-launch wall clock (ms); anchors the offline trial. */
    val firstLaunchAt: Long? = null,
    /** Whether the trial has been confirmed. */
    val trialConfirmed: Boolean = false,
    /** Server lock from the last sync; null = none. */
    val lock: LicenceLock? = null,
    /** Date attached to [lock] (ms), when known. */
    val lockUntil: Long? = null,
    /** Highest token issue time seen (ms); evaluation never runs earlier than this. */
    val highestIatMs: Long = 0L,
    /** Last successful sync, epoch ms. */
    val lastSyncAt: Long = 0L,
    /** Last sync attempt, epoch ms. */
    val lastAttemptAt: Long = 0L,
    /** Whether the paid period auto-renews. */
    val autoRenew: Boolean = false,
) {
    fun toJson(): String =
        JSONObject().apply {
            // Format version marker; fromJson does not read it.
            put("v", 1)
            token?.let { put("token", it) }
            code?.let { put("code", it) }
            firstLaunchAt?.let { put("firstLaunchAt", it) }
            put("trialConfirmed", trialConfirmed)
            lock?.let { put("lock", it.wire) }
            lockUntil?.let { put("lockUntil", it) }
            put("highestIatMs", highestIatMs)
            put("lastSyncAt", lastSyncAt)
            put("lastAttemptAt", lastAttemptAt)
            // Written only when true, because a missing key reads back as false.
            if (autoRenew) put("autoRenew", true)
        }.toString()

    companion object {
        fun fromJson(text: String): LicenceRecord {
            // JSONObject throws JSONException on malformed text, and nothing here catches it.
            val json = JSONObject(text)
            return LicenceRecord(
                token = json.optIfPresent("token"),
                code = json.optIfPresent("code"),
                firstLaunchAt = json.optLongOrNull("firstLaunchAt"),
                trialConfirmed = json.optBoolean("trialConfirmed", false),
                lock = LicenceLock.fromWire(json.optIfPresent("lock")),
                lockUntil = json.optLongOrNull("lockUntil"),
                highestIatMs = json.optLongOrNull("highestIatMs") ?: 0L,
                lastSyncAt = json.optLongOrNull("lastSyncAt") ?: 0L,
                lastAttemptAt = json.optLongOrNull("lastAttemptAt") ?: 0L,
                autoRenew = json.optBoolean("autoRenew", false),
            )
        }

        // Absent keys, JSON null and empty strings all become null, so a blank token or code saved
        // by toJson comes back as null.
        private fun JSONObject.optIfPresent(key: String): String? =
            if (has(key) && !isNull(key)) optString(key).takeIf { it.isNotEmpty() } else null

        // optLong coerces numeric strings and falls back to 0 for values it cannot read, so a
        // present but malformed number loads as 0 rather than null.
        private fun JSONObject.optLongOrNull(key: String): Long? =
            if (has(key) && !isNull(key)) optLong(key) else null
    }
}
