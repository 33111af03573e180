/*
 * One sync pass for the company account. run reads the device token, holds back during a call or
 * on a metered network when Wi-Fi only is asked for, and fetches the status (stored, and its
 * licence code handed to the hook). It then drives each queued row through PanelSyncMachine:
 * create the recording on the panel, upload it with ResumableUploader (probing the session first
 * when earlier bytes may be there), complete it. Every transition is saved. A heartbeat follows
 * when it is forced or due. A 401, or a status saying the device is no longer paired, ends the
 * pairing here: token, queue and pairing are cleared, the notice is kept and onPairingLost is told.
 */
package app.alrenix.panel

import app.alrenix.data.recordings.RecordingsRepository
import app.alrenix.panel.db.PanelSyncDao
import app.alrenix.panel.db.PanelSyncItem
import app.alrenix.panel.db.PanelSyncState
import java.io.IOException
import java.time.Instant

class PanelSyncEngine(
    private val api: PanelApi,
    private val uploader: ResumableUploader,
    private val dao: PanelSyncDao,
    private val prefs: PanelPreferences,
    private val tokens: DeviceTokenStore,
    private val files: RecordingFiles,
    private val appVersion: String,
    private val texts: PanelTexts,
    private val isCallActive: () -> Boolean,
    private val isGoodNetwork: () -> Boolean,
    private val onPairingLost: (message: String) -> Unit,
    private val hook: suspend (licenceCode: String) -> Unit = PanelSyncEngineNoop,
    private val clock: () -> Long = PanelSyncEngineClock,
) {

    suspend fun run(wifiOnly: Boolean, forceHeartbeat: Boolean): PanelRunResult {
        val token = tokens.read() ?: return PanelRunResult.NOT_PAIRED
        if (isCallActive()) return PanelRunResult.PAUSED_FOR_CALL
        if (wifiOnly && !isGoodNetwork()) return PanelRunResult.WAITING_FOR_WIFI
        return try {
            if (!fetchStatus(token)) return lose()
            val result = if (prefs.syncEnabled) uploadQueue(token) else PanelRunResult.DISABLED
            if (forceHeartbeat || clock() - prefs.lastHeartbeatAt >= HEARTBEAT_MS) {
                api.heartbeat(token, appVersion, dao.activeCount(), prefs.lastError)
                prefs.lastHeartbeatAt = clock()
            }
            result
        } catch (pe: PanelApiException) {
            when {
                pe.isRevoked -> lose()
                pe.isBlocked -> PanelRunResult.BLOCKED.also { prefs.blockedReason = texts.forError(pe) }
                else -> {
                    prefs.lastError = texts.forError(pe)
                    if (pe.isTransient) PanelRunResult.RETRY_LATER else PanelRunResult.FAILED
                }
            }
        } catch (e: IOException) {
            prefs.lastError = texts.network
            PanelRunResult.RETRY_LATER
        }
    }

    /** The status line for the settings screen; what it fetches is stored. */
    suspend fun refreshStatus(): String {
        val token = tokens.read() ?: return texts.notPaired
        return try {
            if (fetchStatus(token)) texts.activityOn else texts.disconnected.also { lose() }
        } catch (pe: PanelApiException) {
            if (pe.isRevoked) texts.disconnected.also { lose() }
            else if (pe.isTransient) texts.statusUnavailable else texts.panelRejected
        } catch (e: IOException) {
            texts.statusUnavailable
        }
    }

    /** Fetches and stores the status; false when the panel no longer lists this device. */
    private suspend fun fetchStatus(token: String): Boolean {
        val status = api.status(token)
        if (!status.paired) return false
        prefs.applyStatus(status)
        hook(status.licenceCode.orEmpty())
        return true
    }

    private suspend fun uploadQueue(token: String): PanelRunResult {
        var error: String? = null
        for (queued in dao.active()) {
            if (isCallActive()) return PanelRunResult.PAUSED_FOR_CALL
            upload(token, queued)?.let { error = it }
        }
        prefs.blockedReason = null
        prefs.lastError = error
        if (error == null) prefs.lastSuccessAt = clock()
        return PanelRunResult.DONE
    }

    /**
     * Moves one row as far as it goes in this pass and returns the reason it failed, if it did.
     * A failure that ends the pass (network, busy panel, blocked, revoked) is thrown on once the
     * row has recorded it.
     */
    private suspend fun upload(token: String, queued: PanelSyncItem): String? {
        val file = files.resolve(queued.displayName) ?: return skip(queued, texts.fileMissing)
        val size = file.source.size
        if (size <= 0) return skip(queued, texts.fileEmpty)
        if (size > prefs.maxFileMB * MB) return skip(queued, texts.tooLarge(prefs.maxFileMB))

        var item = queued
        // A row already uploading was interrupted in an earlier pass: its session may hold bytes.
        var resume = item.state == PanelSyncState.UPLOADING
        return try {
            repeat(MAX_STEPS) {
                item = when (item.state) {
                    PanelSyncState.PENDING -> save(item, created(api.createRecording(token, request(item, file, size)), size))
                        .also { resume = false }
                    PanelSyncState.UPLOADING -> when (uploader.upload(item.uploadUrl!!, file.source, resume)) {
                        ResumableUploader.Outcome.Complete -> save(item, SyncEvent.UploadFinished)
                        ResumableUploader.Outcome.SessionExpired -> save(item, SyncEvent.SessionExpired)
                    }
                    PanelSyncState.VERIFYING -> save(item, verify(token, item, size)).also { resume = true }
                    else -> return null
                }
            }
            fail(item, texts.uploadUnconfirmed)
        } catch (pe: PanelApiException) {
            when {
                pe.isRevoked -> throw pe
                pe.isBlocked -> { save(item, SyncEvent.Blocked(texts.forError(pe))); throw pe }
                pe.isTooLarge -> skip(item, texts.fileTooLarge)
                else -> fail(item, texts.forError(pe)).also { if (pe.isTransient) throw pe }
            }
        } catch (e: ResumableUploader.SourceReadException) {
            skip(item, texts.fileUnreadable)
        } catch (e: ResumableUploader.UploadRejected) {
            fail(item, texts.uploadFailed)
        } catch (e: IOException) {
            fail(item, texts.network)
            throw e
        }
    }

    private suspend fun verify(token: String, item: PanelSyncItem, size: Long): SyncEvent = try {
        api.complete(token, item.recordingId!!, item.sizeBytes ?: size)
        SyncEvent.Verified
    } catch (pe: PanelApiException) {
        if (pe.isUploadIncomplete) SyncEvent.UploadIncomplete else throw pe
    }

    private fun created(result: PanelApi.CreateResult, size: Long): SyncEvent = when (result) {
        is PanelApi.CreateResult.Upload -> SyncEvent.SessionCreated(result.recordingId, result.uploadUrl, size)
        is PanelApi.CreateResult.Ready -> SyncEvent.AlreadyReady(result.recordingId)
    }

    private fun request(item: PanelSyncItem, file: RecordingFile, size: Long): PanelApi.RecordingRequest {
        val parsed = RecordingsRepository.parseName(item.displayName)
        return PanelApi.RecordingRequest(
            clientId = item.clientId,
            startedAt = parsed.startedAtMillis?.let { Instant.ofEpochMilli(it).toString() },
            durationSec = file.durationSec,
            direction = "unknown",
            source = if (parsed.voipApp != null) "voip" else "call",
            contactName = file.contactName ?: parsed.contactName,
            contactNumber = parsed.number,
            fileName = item.displayName,
            mimeType = file.mimeType,
            sizeBytes = size,
        )
    }

    private suspend fun fail(item: PanelSyncItem, reason: String): String =
        reason.also { save(item, SyncEvent.Failed(it)) }

    /** A row that can't be sent as it is: it leaves the queue, and counts as no failure. */
    private suspend fun skip(item: PanelSyncItem, reason: String): String? {
        save(item, SyncEvent.Skip(reason))
        return null
    }

    private suspend fun save(item: PanelSyncItem, event: SyncEvent): PanelSyncItem =
        PanelSyncMachine.apply(item, event, clock()).also { dao.update(it) }

    /** The panel ended the pairing: clear it here, keep the notice, tell the app. */
    private suspend fun lose(): PanelRunResult {
        tokens.clear()
        dao.clear()
        prefs.clearPairing(texts.revoked)
        onPairingLost(texts.revoked)
        return PanelRunResult.REVOKED
    }

    private companion object {
        const val MB = 1024L * 1024L
        const val HEARTBEAT_MS = PanelSyncScheduler.PERIOD_HOURS * 60 * 60 * 1000
        /** Transitions one row may take in a pass, enough for a lost session and a short upload. */
        const val MAX_STEPS = 8
    }
}
