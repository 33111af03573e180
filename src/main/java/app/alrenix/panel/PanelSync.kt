/*
 * Connects the app to a company account: it pairs the phone with a six-digit code, queues finished
 * recordings for upload, schedules and runs sync passes, and disconnects again. Each entry point
 * builds its collaborators from the application context, such as the engine, the API client,
 * preferences, the token store, the queue DAO and the licence link. Only the run lock persists
 * between calls. runSync, the unpair that refreshStatus starts when the panel reports the device
 * unpaired, and unpair all take this lock, so a disconnect never clears the queue while a pass is
 * using it. Pairing saves the credentials before it tries the company licence, so a licence
 * failure never undoes a pairing.
 */
package app.alrenix.panel

import android.content.Context
import android.os.Build
import android.provider.Settings
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import app.alrenix.BuildConfig
import app.alrenix.data.recordings.RecordingCatalog
import app.alrenix.data.recordings.db.RecordingEntry
import app.alrenix.licence.ActivationResult
import app.alrenix.licence.LicenceManager
import app.alrenix.licence.LicenceStatus
import app.alrenix.licence.RecordingLicence
import app.alrenix.panel.db.PanelSyncDao
import app.alrenix.panel.db.PanelSyncDatabase
import app.alrenix.panel.db.PanelSyncItem
import app.alrenix.utils.AppLogger
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * The façade the app talks to for company-account sync.
 */
object PanelSync {

    /**
     * Tag for every log line written here; the log lines carry only exception class names, never
     * messages or tokens.
     */
    private const val TAG = "CV:PanelSync"

    /** The panel base URL. */
    val baseUrl: String get() = BuildConfig.PANEL_BASE_URL

    /** Serialises the sync runs and the unpairing. */
    internal val runLock = Mutex()

    /**
     * Everything wired. Built fresh on each call.
     */
    fun engine(context: Context): PanelSyncEngine {
        // Only the application context is kept, so the returned engine and its lambdas never hold
        // on to an Activity.
        val app = context.applicationContext
        // Nothing is cached: each call returns a new engine, and the network and call checks are
        // lambdas that read the system state each time the engine asks. The hook lets the engine
        // pass a licence code to the company licence without applying it straight away, unlike
        // retryLicence and pairWith.
        return PanelSyncEngine(
            api = PanelApi(baseUrl = baseUrl),
            uploader = ResumableUploader(),
            dao = PanelSyncDatabase.get(app).dao(),
            prefs = PanelPreferences(app),
            tokens = DeviceTokenStore.forApp(app),
            files = CatalogRecordingFiles(app),
            appVersion = BuildConfig.VERSION_NAME,
            texts = PanelTexts(app),
            isCallActive = { PanelSystem.isCallActive(app) },
            isGoodNetwork = { PanelSystem.isUnmetered(app) },
            onPairingLost = { message -> onPairingLost(app, message) },
            hook = { licenceCode -> licence(app).ensure(licenceCode, force = false) },
        )
    }

    /**
     * The company-account licence state machine, wired to the phone's own
     * activation.
     */
    fun licence(context: Context): CompanyLicence {
        val app = context.applicationContext
        // The licence is built fresh on each call, so it holds no state beyond what
        // PanelPreferences and the licence manager store.
        return CompanyLicence(
            prefs = PanelPreferences(app),
            licence = ManagerLicence(app),
        )
    }

    /**
     * Refreshes the pairing state off the panel, then retries the company
     * licence with the stored code.
     */
    suspend fun retryLicence(context: Context): CompanyLicence.Outcome =
        withContext(Dispatchers.IO) {
            val app = context.applicationContext
            val prefs = PanelPreferences(app)
            // A failed refresh is swallowed, so the licence retry still runs on the stored code
            // even when the panel cannot be reached.
            runCatching { refreshStatus(app) }
            CompanyLicence(prefs, ManagerLicence(app)).ensure(
                rawCode = prefs.licenceCode,
                force = true,
            )
        }

    /**
     * Runs one sync pass under the run lock, so manual and scheduled passes
     * never overlap.
     */
    suspend fun runSync(
        context: Context,
        wifiOnly: Boolean,
        forceHeartbeat: Boolean,
    ): PanelRunResult = runLock.withLock { engine(context).run(wifiOnly, forceHeartbeat) }

    /**
     * Queues [displayName] for the company account once it finishes recording,
     * then nudges the scheduler. A no-op when not paired or sync is off; only
     * cancellation is passed on, every other failure is logged.
     */
    suspend fun onRecordingFinished(context: Context, displayName: String) {
        try {
            val app = context.applicationContext
            val prefs = PanelPreferences(app)
            // Both checks come before any database work, so an unpaired or paused install never
            // creates queue rows.
            if (!prefs.isPaired || !prefs.syncEnabled) return

            val now = System.currentTimeMillis()
            // A new row appears only the first time a name is queued, so the scheduler is nudged
            // only then.
            val inserted = enqueue(
                dao = PanelSyncDatabase.get(app).dao(),
                installSalt = prefs.installSalt,
                displayName = displayName,
                now = now,
            )
            if (inserted) {
                // APPEND_OR_REPLACE asks the scheduler to chain this run after one already queued
                // rather than drop it.
                PanelSyncScheduler.enqueueRun(app, wifiOnly = prefs.wifiOnly, policy = ExistingWorkPolicy.APPEND_OR_REPLACE)
            }
        } catch (ce: CancellationException) {
            // Cancellation is rethrown so the coroutine still stops; the broad catch below would
            // otherwise swallow it.
            throw ce
        } catch (e: Exception) {
            // Never let an upload hook fail a finished recording.
            AppLogger.w(TAG, "Could not queue a recording for the company account: ${e.javaClass.simpleName}")
        }
    }

    /**
     * Queues [displayName] unless a row for it already exists. Returns true when
     * a new row was inserted.
     */
    suspend fun enqueue(dao: PanelSyncDao, installSalt: String, displayName: String, now: Long): Boolean {
        // The client id comes from the install salt and the display name. The same name on the
        // same install maps to the same id, and that keeps insertIfAbsent from duplicating it.
        val item = PanelSyncItem(
            clientId = PanelRecordingMetadata.clientIdFor(installSalt, displayName),
            displayName = displayName,
            createdAt = now,
            updatedAt = now,
        )
        // insertIfAbsent returning -1 is read as "row already present". For example, queuing the
        // same name twice gives true, then false.
        return dao.insertIfAbsent(item) != -1L
    }

    /** Queues each of [fileNames] that is not queued yet. */
    private suspend fun PanelSyncDao.ensurePending(fileNames: List<String>, now: Long, installSalt: String) =
        fileNames.forEach { enqueue(this, installSalt, it, now) }

    /**
     * Picks the recordings that have a local or Drive copy, are not imported,
     * and started inside [fromMillis, untilMillis). The start time comes from
     * the name, else from the file's modification time. Sorted oldest first.
     */
    fun selectInRange(entries: List<RecordingEntry>, fromMillis: Long, untilMillis: Long): List<String> {
        // Start time: from the name first, the modification time next, excluded otherwise
        val list = entries.mapNotNull { entry ->
            if (entry.localUri == null && entry.driveUri == null) return@mapNotNull null
            // Imported recordings are never selected, even when they have a copy and fall inside
            // the range.
            if (PanelRecordingMetadata.isImported(entry.displayName)) return@mapNotNull null
            // A lastModified of 0 or less counts as unknown. A name without a start time and with
            // such a file time gets null here and is dropped.
            val startedAt = PanelRecordingMetadata.startedAtMillis(entry.displayName)
                ?: entry.lastModified.takeIf { it > 0 }
            // The range is half-open. With fromMillis = 1000 and untilMillis = 2000, a start of
            // 1000 is kept and a start of 2000 is not.
            if (startedAt == null || startedAt !in fromMillis until untilMillis) return@mapNotNull null
            entry.displayName to startedAt
        }
        // sortedBy is stable, so two recordings with the same start time keep their catalog order.
        return list.sortedBy { it.second }.map { it.first }
    }

    /**
     * Queues the recordings in the half-open range [fromMillis, untilMillis)
     * that are not queued yet. Returns how many new items were queued.
     */
    suspend fun enqueueOlder(context: Context, fromMillis: Long, untilMillis: Long): Int = withContext(Dispatchers.IO) {
        val app = context.applicationContext
        val prefs = PanelPreferences(app)
        val dao = PanelSyncDatabase.get(app).dao()
        val now = System.currentTimeMillis()
        val entries = RecordingCatalog.all(app)
        // count runs enqueue for every selected name and counts only the true results, so names
        // already queued add nothing.
        val queued = selectInRange(entries, fromMillis, untilMillis).count { name ->
            enqueue(dao, prefs.installSalt, name, now)
        }
        if (queued > 0) {
            // KEEP leaves a run that is already queued in place rather than restarting it.
            PanelSyncScheduler.enqueueRun(
                app,
                wifiOnly = prefs.wifiOnly,
                policy = ExistingWorkPolicy.KEEP,
            )
        }
        queued
    }

    /**
     * Refreshes the status, queues every saved recording that is not imported
     * and not yet in the queue, then runs one pass.
     */
    suspend fun syncNow(context: Context) {
        withContext(Dispatchers.IO) {
            val app = context.applicationContext
            val prefs = PanelPreferences(app)
            // Without a pairing there is nothing to refresh or send, so the method returns before
            // any network call.
            if (!prefs.isPaired) return@withContext
            // 1) statuses first; a panel that no longer lists the device unpairs it, and then
            // nothing is queued or sent
            refreshStatus(app)
            if (!prefs.isPaired) return@withContext
            // 2) queue the backlog
            PanelSyncDatabase.get(app).dao().ensurePending(
                fileNames = RecordingCatalog.all(app).asSequence()
                    .map { it.displayName }
                    .filter { !PanelRecordingMetadata.isImported(it) }
                    .toList(),
                now = System.currentTimeMillis(),
                installSalt = prefs.installSalt,
            )
            // 3) one pass now
            runSync(app, wifiOnly = prefs.wifiOnly, forceHeartbeat = false)
        }
    }

    /**
     * Turns sync on or pauses it. Enabling schedules a run; disabling cancels
     * the runs. Pairing is untouched either way.
     */
    fun setSyncEnabled(context: Context, enabled: Boolean) {
        val app = context.applicationContext
        val prefs = PanelPreferences(app)
        // The flag is stored before scheduling, so a run started by the scheduler reads the new
        // value.
        prefs.syncEnabled = enabled
        if (enabled) {
            // REPLACE swaps any queued run for a new one built with the current Wi-Fi rule.
            PanelSyncScheduler.enqueueRun(app, wifiOnly = prefs.wifiOnly, policy = ExistingWorkPolicy.REPLACE)
        } else {
            PanelSyncScheduler.cancelRuns(app)
        }
    }

    /** Stores the Wi-Fi-only rule and reschedules the run when sync is on. */
    fun setWifiOnly(context: Context, wifiOnly: Boolean) {
        val app = context.applicationContext
        val prefs = PanelPreferences(app)
        prefs.wifiOnly = wifiOnly
        // When sync is paused, only the preference changes; the new rule takes effect the next
        // time a run is scheduled.
        if (prefs.syncEnabled) PanelSyncScheduler.enqueueRun(app, wifiOnly, policy = ExistingWorkPolicy.REPLACE)
    }

    /**
     * Pulls the pairing state down off the panel and returns a human-readable
     * line for the settings screen. Clears the local pairing when the panel
     * reports the device as no longer paired.
     */
    suspend fun refreshStatus(context: Context): String = withContext(Dispatchers.IO) {
        val app = context.applicationContext
        val texts = PanelTexts(app)
        // With no stored token the panel is not asked at all.
        val deviceToken = DeviceTokenStore.forApp(app).read() ?: return@withContext texts.notPaired
        val api = PanelApi(baseUrl = baseUrl)
        try {
            val status = api.status(deviceToken)
            if (!status.paired) {
                // The pairing went away on the far side: drop the local one too.
                runLock.withLock { unpairLocked(app) }
                return@withContext texts.disconnected
            }
            PanelPreferences(app).applyStatus(status)
            texts.activityOn
        } catch (pe: PanelApiException) {
            // PanelApiException is told apart by isTransient: an unavailable panel reads as
            // "status unavailable", any other panel error as a rejection.
            if (pe.isTransient) texts.statusUnavailable else texts.panelRejected
        } catch (e: IOException) {
            texts.statusUnavailable
        } catch (e: Exception) {
            AppLogger.w(TAG, "Status check failed: ${e.javaClass.simpleName}")
            texts.statusFailed
        }
    }

    /**
     * Result of [pair]. [Paired] means the pairing is saved; [Paired.licence]
     * tells how the company-licence step went. [Error] carries a user-facing
     * message.
     */
    sealed interface PairOutcome {
        data class Paired(val licence: CompanyLicence.Outcome) : PairOutcome
        data class Error(val message: String) : PairOutcome
    }

    /**
     * Redeems a 6-digit company-generated code and saves the issued
     * credentials. Returns a user-facing error message instead of throwing.
     */
    suspend fun pair(context: Context, rawCode: String): PairOutcome = withContext(Dispatchers.IO) {
        val app = context.applicationContext
        pairWith(
            rawCode = rawCode,
            api = PanelApi(baseUrl = baseUrl),
            device = deviceDescription(app),
            prefs = PanelPreferences(app),
            tokens = DeviceTokenStore.forApp(app),
            dao = PanelSyncDatabase.get(app).dao(),
            texts = PanelTexts(app),
            licence = licence(app),
            onPaired = { PanelSyncScheduler.ensurePeriodic(app, ExistingPeriodicWorkPolicy.KEEP) },
        )
    }

    /**
     * The pairing flow, pulled out of the Android objects.
     *
     * Only the pairing itself can end in [PairOutcome.Error]; once it is saved,
     * a failing company-licence step still yields [PairOutcome.Paired] with
     * [CompanyLicence.Outcome.FAILED].
     */
    internal suspend fun pairWith(
        rawCode: String,
        api: PanelApi,
        device: PanelApi.DeviceDescription,
        prefs: PanelPreferences,
        tokens: DeviceTokenStore,
        dao: PanelSyncDao,
        texts: PanelTexts,
        licence: CompanyLicence,
        now: () -> Long = System::currentTimeMillis,
        onPaired: () -> Unit = {},
    ): PairOutcome {
        // Non-digits are dropped first. "123 456" becomes "123456" and passes; "12-345" becomes
        // "12345", five digits, and fails the length check.
        val code = rawCode.filter { it.isDigit() }
        if (code.length != 6) return PairOutcome.Error(texts.codeFormat)

        val result = try {
            // The idempotency key comes from prefs for this code and is sent with the request.
            val idempotencyKey = prefs.idempotencyKeyFor(code)
            val paired = api.pair(code = code, device = device, idempotencyKey = idempotencyKey)
            // The panel has accepted the pairing: saving it must not be cancelled.
            withContext(NonCancellable) { PanelSyncPairingSave(tokens, paired, dao, prefs, now)(this) }
            // The periodic schedule is armed only after the pairing is stored.
            onPaired()
            AppLogger.i(TAG, "Connected to the company account")
            paired
        } catch (ce: CancellationException) {
            throw ce
        } catch (pe: PanelApiException) {
            // texts.forPairing turns the panel's error into a message; network failures and save
            // failures get their own fixed texts below.
            return PairOutcome.Error(texts.forPairing(pe))
        } catch (e: IOException) {
            return PairOutcome.Error(texts.pairNetwork)
        } catch (e: Exception) {
            AppLogger.w(TAG, "Pairing could not be saved: ${e.javaClass.simpleName}")
            return PairOutcome.Error(texts.pairSaveFailed)
        }

        val outcome = try {
            // The code comes from the panel's pairing reply. force = true applies the
            // licence now, unlike the engine's hook.
            licence.ensure(result.licenceCode, force = true)
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: Exception) {
            // The pairing stands even when the licence step fails.
            AppLogger.w(TAG, "Company licence step failed: ${e.javaClass.simpleName}")
            CompanyLicence.Outcome.FAILED
        }
        return PairOutcome.Paired(outcome)
    }

    /**
     * Disconnects from the company account ([unpairWork]): cancels the scheduled
     * work, waits a bounded time for a sync run in flight, then unpairs. Returns
     * whether the panel confirmed it; `false` also when the local clean-up failed.
     */
    suspend fun unpair(context: Context): Boolean = withContext(Dispatchers.IO + NonCancellable) {
        val app = context.applicationContext
        runCatching { unpairWork(app) }
            .onFailure { e -> AppLogger.w(TAG, "Disconnect failed: ${e.javaClass.simpleName}") }
            .getOrDefault(false)
    }

    /**
     * The body of [unpair], run while the run lock is held.
     *
     * The panel is told first; the local token, queue and pairing are cleared
     * either way.
     *
     * @return whether the panel confirmed the unpair (`true` when no token was
     * stored). `false` means the panel could not be reached or did not confirm.
     */
    internal suspend fun unpairLocked(context: Context): Boolean {
        val tokens = DeviceTokenStore.forApp(context)
        // revoked is true when the panel accepts the unpair, isRevoked when the panel answers with
        // an error, and false when it cannot be reached.
        val revoked = tokens.read()?.let { token ->
            try {
                PanelApi(baseUrl = baseUrl).unpair(token)
                true
            } catch (pe: PanelApiException) {
                pe.isRevoked
            } catch (e: IOException) {
                // No answer: the local clean-up still happens, the panel side
                // is reported as not confirmed.
                false
            }
        } ?: true // Nothing stored to revoke.
        // The token, then the queue, then the pairing preferences are cleared, whatever the panel
        // answered.
        tokens.clear()
        PanelSyncDatabase.get(context).dao().clear()
        PanelPreferences(context).clearPairing(null)
        AppLogger.i(TAG, "Disconnected from the company account (confirmed by it: $revoked)")
        return revoked
    }

    /**
     * Re-arms the schedules for the current pairing and sync state on a
     * background thread — no-op when unpaired. Failures are logged.
     */
    fun onAppStart(context: Context) {
        val app = context.applicationContext
        // The work runs on a separate thread, so the caller returns at once.
        Thread {
            @Suppress("TooGenericExceptionCaught")
            try {
                val prefs = PanelPreferences(app)
                if (prefs.isPaired) {
                    PanelSyncScheduler.ensurePeriodic(app, ExistingPeriodicWorkPolicy.KEEP)
                    // The thread is not a coroutine, so runBlocking is used to call the suspending
                    // count. A run is queued only when rows are waiting and sync is on.
                    if (runBlocking { PanelSyncDatabase.get(app).dao().activeCount() } > 0 && prefs.syncEnabled) {
                        PanelSyncScheduler.enqueueRun(app, wifiOnly = prefs.wifiOnly, policy = ExistingWorkPolicy.KEEP)
                    }
                }
            } catch (t: Throwable) {
                // Throwable is caught so a failure here is only logged and never ends the process
                // through an uncaught exception on this thread.
                AppLogger.w(TAG, "Panel sync start check failed: ${t.javaClass.simpleName}")
            }
        }.apply { isDaemon = true; name = "panel-sync-start" }.start()
    }

    /**
     * Called when the panel ends the pairing: stops the scheduled work and
     * notifies the user.
     */
    private fun onPairingLost(context: Context, message: String) {
        AppLogger.w(TAG, "The company account connection ended")
        // Every scheduled sync job is cancelled, not only the one-off runs that cancelRuns stops.
        PanelSyncScheduler.cancelAll(context)
        PanelSystem.notifyPairingLost(context, message)
    }

    /** The device identity the panel lists for this phone. */
    fun deviceDescription(context: Context): PanelApi.DeviceDescription {
        val maker = Build.MANUFACTURER?.trim().orEmpty()
        val model = Build.MODEL?.trim().orEmpty()
        // The maker is added only when the model does not already start with it. For example,
        // maker "Maker" with model "Z2" gives "Maker Z2", while model "maker Z2" stays as it is.
        val prettyModel = if (maker.isEmpty() || model.startsWith(maker, ignoreCase = true)) model else "$maker $model"
        // The user-set device name is the preferred label; it may be unreadable.
        val userName = runCatching {
            // The read sits in runCatching, and a blank or failed read leaves userName null, so
            // the label falls back to the model text.
            Settings.Global.getString(context.contentResolver, "device_name")
        }.getOrNull()?.trim()?.takeIf { it.isNotEmpty() }
        return PanelApi.DeviceDescription(
            model = prettyModel,
            androidVersion = Build.VERSION.RELEASE.orEmpty(),
            appVersion = BuildConfig.VERSION_NAME,
            deviceName = userName ?: prettyModel,
        )
    }

    /**
     * The pairing's link to the phone's own licence — see [licence].
     *
     * Activation goes through [LicenceManager].
     */
    private class ManagerLicence(private val app: Context) : LicenceActivation {
        override fun current(): LicenceStatus = LicenceManager.get(app).current()

        override suspend fun activate(code: String): ActivationResult {
            // The licence manager is looked up on each call rather than kept.
            val result = LicenceManager.get(app).activate(code)
            // A successful activation clears the recording licence notice.
            if (result is ActivationResult.Activated) RecordingLicence.clearNotice(app)
            // The result is returned unchanged, whether the activation succeeded or failed.
            return result
        }
    }
}
