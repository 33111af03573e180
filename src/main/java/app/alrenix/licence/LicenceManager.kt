package app.alrenix.licence

import android.content.Context
import android.os.Build
import app.alrenix.i18n.AppLanguage
import app.alrenix.utils.AppLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Owns the licence on this device: the record in the store, the verified claims of its token,
 * and the status derived from them. The UI and the recorder only ask it for a status; they
 * never touch the disk or the server.
 *
 * The decisions themselves live in other objects (`LicenceEvaluator` turns a record and its
 * claims into a status, `LicenceTransitions` turns a server answer into the next record). This
 * class only sequences them, commits the result and publishes it.
 *
 * Thread model:
 *  - [network] serialises everything that talks to the server.
 *  - [lock] protects every read and write of the record.
 *  - The HTTP exchange runs outside [lock], so the record stays readable while the server
 *    answers.
 */
class LicenceManager(
    private val storage: LicenceStorage,
    private val client: LicenceClient,
    private val keys: Map<String, ByteArray>,
    private val device: () -> String,
    private val model: () -> String,
    private val appVersion: String,
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val required: Boolean = true,
) {
    private val lock = Any()
    private val network = Mutex()

    // Verified claims of the current token, cached so reading the status does not verify the
    // token again.
    @Volatile
    private var claims: TokenClaims? = null

    @Volatile
    private var record: LicenceRecord? = null

    // The last read of the store threw. Until a read succeeds, callers get an empty record
    // and the record on disk is left as it is.
    @Volatile
    private var unreadable = false

    private val mutableStatus = MutableStateFlow<LicenceStatus>(LicenceStatus.NotVerified(null))
    private val publicStatus = mutableStatus.asStateFlow()

    /** Loads the record on first use, so read it off the main thread. */
    val status: StateFlow<LicenceStatus>
        get() {
            loaded()
            return publicStatus
        }

    /** Computed on the spot from the record, its claims and the clock. */
    fun current(): LicenceStatus = LicenceEvaluator.evaluate(loaded(), claims, clock())

    /**
     * The one question the recorder asks.
     *
     * Always true when licensing is not required, or when no record could be read.
     */
    fun allowsRecording(): Boolean {
        if (!required) return true
        loaded()
        val snapshot = record ?: return true
        return LicenceEvaluator.allows(LicenceEvaluator.evaluate(snapshot, claims, clock()))
    }

    /** The activation code on this device, for the device page. Null on a trial. */
    fun code(): String? = loaded().code

    /** When the record was last synced with the server. */
    fun lastSyncAt(): Long = loaded().lastSyncAt

    /**
     * Re-evaluates the stored state now, and pushes it to the flow.
     */
    fun refreshStatus(): LicenceStatus {
        val fresh = current()
        mutableStatus.value = fresh
        return fresh
    }

    /**
     * Brings the record up to date with the server: refreshes an activated token, or fetches
     * the trial if there is no code.
     *
     * Returns [ServerStatus.UNKNOWN] when the store can not be read.
     */
    suspend fun sync(): ServerStatus = network.withLock {
        withContext(Dispatchers.IO) { syncLocked() }
    }

    /**
     * Binds a code to this device.
     *
     * Succeeds only when the server answers Active with a token that verifies and is not a
     * trial token; otherwise returns the server's refusal.
     */
    suspend fun activate(rawCode: String): ActivationResult {
        val parsed = ActivationCode.parse(rawCode) ?: return ActivationResult.BadFormat
        return network.withLock {
            withContext(Dispatchers.IO) {
                val answer = client.activate(parsed, device(), model(), appVersion)
                val verified = answer.token?.let(::verify)
                val now = clock()
                val success = answer.status == ServerStatus.ACTIVE &&
                    verified != null && !verified.isTrial
                // An unreadable record is only overwritten by a successful activation.
                val onto = readable()
                if (onto != null || success) {
                    commit(LicenceTransitions.afterActivate(onto ?: LicenceRecord(), parsed, answer, verified, now))
                }
                if (success) {
                    ActivationResult.Activated(current())
                } else {
                    ActivationResult.Refused(
                        reason = if (answer.status == ServerStatus.ACTIVE) ServerStatus.UNKNOWN else answer.status,
                        message = answer.message,
                        retryAfterSec = answer.retryAfterSec,
                    )
                }
            }
        }
    }

    private fun syncLocked(): ServerStatus {
        val current = readable() ?: return ServerStatus.UNKNOWN
        val now = clock()
        val code = current.code

        if (code == null) {
            val answer = client.trial(device(), appVersion)
            val verified = answer.token?.let(::verify)
            commit(LicenceTransitions.afterTrial(current, answer, verified, now))
            // An Active answer without a token that verifies is reported as unknown, so the
            // next sync tries again.
            if (answer.status == ServerStatus.ACTIVE && verified == null) return ServerStatus.UNKNOWN
            return answer.status
        }

        var answer = client.refresh(code, device(), appVersion)
        // The code is no longer bound to this device: bind the same code again.
        if (answer.status == ServerStatus.NOT_ACTIVATED) {
            AppLogger.i(TAG, "Code not bound any more; activating it again on this phone")
            answer = client.activate(code, device(), model(), appVersion)
        }
        val verified = answer.token?.let(::verify)
        commit(LicenceTransitions.afterRefresh(current, answer, verified, now))
        // Same as above: Active without a verified token is reported as unknown.
        if (answer.status == ServerStatus.ACTIVE && verified == null) return ServerStatus.UNKNOWN
        return answer.status
    }

    /** Verifies a raw token against the pinned keys and this device's hash. Null if it is not ours. */
    private fun verify(raw: String): TokenClaims? =
        when (val result = LicenceToken.verify(raw, keys, device())) {
            is LicenceToken.Result.Valid -> result.claims
            is LicenceToken.Result.Invalid -> {
                // Log only the reason, never the token.
                AppLogger.w(TAG, "Token rejected: ${result.reason}")
                null
            }
        }

    private fun loaded(retry: Boolean = false): LicenceRecord {
        record?.let { return it }
        if (unreadable && !retry) return LicenceRecord()
        return synchronized(lock) {
            record?.let { return it }
            val fromDisk = try {
                storage.load()
            } catch (e: Exception) {
                // A failed read is not an empty store: mark it unreadable and leave the
                // stored record alone.
                if (!unreadable) AppLogger.w(TAG, "Licence record unreadable, left as it is: ${e.javaClass.simpleName}")
                unreadable = true
                return LicenceRecord()
            }
            if (unreadable) AppLogger.i(TAG, "Licence record readable again")
            val snapshot =
                if (fromDisk.firstLaunchAt == null && fromDisk.code == null &&
                    fromDisk.token == null && fromDisk.lock == null
                ) {
                    // The first read of a fresh install: record when the app was first launched.
                    fromDisk.copy(firstLaunchAt = clock()).also { fresh ->
                        runCatching { storage.save(fresh) }
                            .onFailure { AppLogger.w(TAG, "Could not store first launch: ${it.javaClass.simpleName}") }
                    }
                } else {
                    fromDisk
                }
            claims = snapshot.token?.let(::verify)
            record = snapshot
            unreadable = false
            // The record just became readable, so publish what it says.
            mutableStatus.value = LicenceEvaluator.evaluate(snapshot, claims, clock())
            snapshot
        }
    }

    /**
     * The current record, reading the store again if the last read threw. Null while the
     * store can not be read.
     */
    private fun readable(): LicenceRecord? {
        loaded(retry = true)
        return record
    }

    private fun commit(value: LicenceRecord) {
        synchronized(lock) {
            runCatching { storage.save(value) }
                .onFailure { AppLogger.w(TAG, "Could not store the licence: ${it.javaClass.simpleName}") }
            // The committed record replaces whatever was in memory, readable or not.
            claims = value.token?.let(::verify)
            record = value
            unreadable = false
        }
        mutableStatus.value = LicenceEvaluator.evaluate(value, claims, clock())
    }

    companion object {
        private const val TAG = "CV:Licence"

        private const val OPPORTUNISTIC_MIN_MS = 15 * 60 * 1000L // re-check at most once per 15 min on open

        private val background = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        @Volatile private var instance: LicenceManager? = null

        fun get(context: Context): LicenceManager = instance ?: synchronized(this) {
            instance ?: create(context.applicationContext).also { instance = it }
        }

        private fun create(context: Context): LicenceManager = LicenceManager(
            storage = LicenceStore.forApp(context),
            client = LicenceApi(LicenceConfig.baseUrl, lang = { AppLanguage.current(context) }),
            keys = LicenceConfig.pinnedKeys,
            device = { DeviceId.hash(context) },
            model = { "${Build.MANUFACTURER} ${Build.MODEL}".trim() },
            appVersion = "0.9.1",
            required = LicenceConfig.required,
        )

        /**
         * Brings the licence up to date when the app starts, in the background, so it never
         * blocks the UI or the recorder. Also schedules the periodic refresh worker.
         */
        fun onAppStart(context: Context) {
            val app = context.applicationContext
            background.launch {
                runCatching {
                    get(app).refreshStatus()
                    LicenceRefreshWorker.schedule(app)
                    // Sync with the server right away when it is due (see [LicenceRenewal.syncDue]).
                    syncIfStale(app)
                }.onFailure { AppLogger.w(TAG, "Licence start failed: ${it.javaClass.simpleName}") }
            }
        }

        /**
         * Syncs with the server when [LicenceRenewal.syncDue] says so; otherwise only checks the
         * renewal reminder against the current status.
         */
        fun syncIfStale(context: Context) {
            val app = context.applicationContext
            background.launch {
                runCatching {
                    val manager = get(app)
                    val due = LicenceRenewal.syncDue(
                        manager.clock(),
                        manager.loaded().lastAttemptAt,
                        RenewalReminder.renewalOpenedAt(app),
                        OPPORTUNISTIC_MIN_MS,
                    )
                    if (due) syncAndSettle(app) else RenewalReminder.check(app, manager.current(), manager.clock())
                }.onFailure { AppLogger.w(TAG, "Licence sync failed: ${it.javaClass.simpleName}") }
            }
        }

        /**
         * Syncs, settles the recorder state, and only after that evaluates the reminder, so the
         * reminder reads the status the sync just produced.
         */
        suspend fun syncAndSettle(context: Context): ServerStatus {
            val manager = get(context)
            val status = manager.sync()
            val current = manager.current()
            AppLogger.i(TAG, "Licence sync: ${status.wire}, now ${current.javaClass.simpleName}")
            if (manager.allowsRecording()) RecordingLicence.clearNotice(context)
            // An unreadable record gets no reminder.
            if (manager.record != null) RenewalReminder.check(context, current, manager.clock())
            return status
        }
    }
}
