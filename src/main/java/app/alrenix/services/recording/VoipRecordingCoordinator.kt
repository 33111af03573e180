/*
 * One call's recording, from the call's start to the catalogued file. VoipCaptureController hands
 * it the audio mode's changes: a VoIP mode starts an app-call recording, MODE_IN_CALL a phone-call
 * recording, each as RecordingPolicy decides and RecordingLicence allows; a phone-call recording
 * stands down for an app call when RecordingPolicy says so, and the end of the call stops it. A
 * phone-call capture that never started is recorded for Diagnostics (SetupHealthStore). The file
 * is written into the recording folder by AudioRecordingEngine while CallRecordingService stands
 * in the foreground. An app call is held until it is answered (holdUntilAnswered) and its caller
 * asked for late (askAgainForCaller), whose name the file then takes. catalogueVoipRecording
 * finishes both kinds.
 */
package app.alrenix.services.recording

import android.content.Context
import android.media.AudioManager
import android.provider.DocumentsContract
import android.telephony.TelephonyManager
import androidx.documentfile.provider.DocumentFile
import app.alrenix.data.AppPreferences
import app.alrenix.data.health.CallOutcome
import app.alrenix.data.health.SetupFingerprint
import app.alrenix.data.health.SetupHealthStore
import app.alrenix.data.health.record
import app.alrenix.data.recordings.RecordingMetadata
import app.alrenix.data.voip.SourceMode
import app.alrenix.data.voip.SourceModes
import app.alrenix.integrations.scrcpy.ScrcpyAudioCodec
import app.alrenix.integrations.scrcpy.ScrcpyAudioSource
import app.alrenix.licence.RecordingLicence
import app.alrenix.server.RecorderConnection
import app.alrenix.ui.screens.VoipAppList
import app.alrenix.utils.AppLogger
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

object VoipRecordingCoordinator {
    private const val TAG = "CV:VoipRec"

    @Volatile var recording = false
        private set
    @Volatile var heldForAnswer = false
        private set
    @Volatile var lateCaller: String? = null

    /** The type of the files the engine writes. */
    val codecMime: String get() = ScrcpyAudioCodec.AAC.mime

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val lock = Mutex()
    private var engine: AudioRecordingEngine? = null
    private var file: DocumentFile? = null
    private var fileName = ""
    private var startedAt = 0L
    private var carrier = false
    private var helpers: List<Job> = emptyList()

    /** The last start or stop, for those who wait on it. */
    @Volatile var pending: Job? = null
        private set

    fun elapsedMs(): Long = System.currentTimeMillis() - startedAt

    /** Called with each audio mode change while capture is armed. */
    fun onAudioMode(context: Context, mode: Int) {
        pending = scope.launch {
            lock.withLock {
                when {
                    ApCallRoute.isVoipAudioMode(context) -> when {
                        !recording -> startVoip(context)
                        carrier && standsDown(context) -> {
                            stop(context)
                            startVoip(context)
                        }
                    }
                    mode == AudioManager.MODE_IN_CALL -> if (!recording) startCarrier(context)
                    mode == AudioManager.MODE_NORMAL -> if (recording) stop(context)
                }
            }
        }
    }

    /** Whether the phone-call recording under way gives way to the app call that the mode shows. */
    private fun standsDown(context: Context): Boolean {
        val callUp = runCatching {
            context.getSystemService(TelephonyManager::class.java).callState != TelephonyManager.CALL_STATE_IDLE
        }.getOrDefault(false)
        return RecordingPolicy.standsDownForAppCall(AppPreferences(context).voipRecordingEnabled, false, callUp, true)
    }

    fun stopAsync(context: Context) {
        pending = scope.launch { lock.withLock { if (recording) stop(context) } }
    }

    private fun startVoip(context: Context) {
        val prefs = AppPreferences(context)
        val action = RecordingPolicy.forVoipCall(prefs.voipRecordingEnabled, prefs.voipAutoStartEnabled)
        if (action != RecordingPolicy.VoipAction.RECORD) return AppLogger.i(TAG, "App call: $action")
        val app = VoipAppList.installedCallingApps(context).firstOrNull()?.packageName ?: "app"
        if (!start(context, "app call", "VoIP", app, source(prefs))) return
        carrier = false
        helpers = listOf(
            scope.launch { holdUntilAnswered(context, app) },
            scope.launch { askAgainForCaller(app) },
        )
    }

    private fun startCarrier(context: Context) {
        val prefs = AppPreferences(context)
        val auto = SourceModes.phoneMode(prefs) == SourceMode.AUTO
        val action = RecordingPolicy.forCarrierCall(prefs.isCarrierRecordingEnabled, auto)
        if (action != RecordingPolicy.CarrierAction.RECORD) return AppLogger.i(TAG, "Phone call: $action")
        val ap = ApCallRoute.wantsPolicy(context)
        prefs.voxLastCallRoute = if (ap) ApCallRoute.ROUTE_AP else ApCallRoute.ROUTE_VOICE_CALL
        carrier = start(context, "phone call", "Call", "unknown", if (ap) ScrcpyAudioSource.MIC_VOICE_COMMUNICATION else source(prefs))
        // The daemon should see the capture once it runs; a capture that never started is worth a report.
        val verdict = CaptureStartCheck.verdict(
            RecorderConnection.isConnected(),
            runCatching { RecorderConnection.service?.isRecording() == true }.getOrDefault(false) || recording,
            stopRequested = false,
        )
        if (RecordingPolicy.expectsCarrierRecording(prefs.isCarrierRecordingEnabled, auto) && verdict.isReportable) {
            AppLogger.w(TAG, "Phone call capture verdict: $verdict")
            SetupHealthStore(context).record(CallOutcome.NotRecorded, System.currentTimeMillis(), "", SetupFingerprint.of(prefs))
        }
    }

    private fun source(prefs: AppPreferences) =
        runCatching { ScrcpyAudioSource.fromKey(prefs.audioSource) }.getOrDefault(ScrcpyAudioSource.VOICE_CALL)

    private fun start(context: Context, kind: String, prefix: String, party: String, source: ScrcpyAudioSource): Boolean {
        if (RecordingLicence.check(context, kind, recording) != RecordingLicence.StartDecision.START) return false
        val now = System.currentTimeMillis()
        val name = "${prefix}_${SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date(now))}_$party.aac"
        val metadata = RecordingMetadata(startedAtMillis = now)
        CallRecordingService.state = RecordingServiceState.Starting(metadata)
        try {
            val folder = AppPreferences(context).recordingFolderUri?.let { DocumentFile.fromTreeUri(context, it) }
            val created = runCatching { folder?.createFile(codecMime, name) }.getOrNull()
            val output = created?.let { context.contentResolver.openOutputStream(it.uri) }
                ?: throw PipelineInitializationException(context.getString(app.alrenix.R.string.recording_error_folder), "cannot create $name")
            file = created
            fileName = name
            CallRecordingService.start(context)
            val capture = AudioRecordingEngine(context, source, output)
            try {
                capture.start()
            } catch (e: PipelineInitializationException) {
                created.delete()
                throw e
            }
            engine = capture
        } catch (e: PipelineInitializationException) {
            AppLogger.e(TAG, "The $kind was not recorded: ${e.message}", e)
            RecordingNotificationHelper(context).showError(e.userFriendlyMessage)
            CallRecordingService.stop(context)
            CallRecordingService.state = RecordingServiceState.Standby()
            return false
        }
        startedAt = now
        lateCaller = null
        heldForAnswer = false
        recording = true
        PendingFlags.beginCall()
        CallRecordingService.state = RecordingServiceState.Active(engine!!, metadata = metadata)
        AppLogger.i(TAG, "Recording the $kind into $name")
        return true
    }

    fun holdEncode(context: Context, held: Boolean) {
        heldForAnswer = held
        engine?.paused = held
        (CallRecordingService.state as? RecordingServiceState.Active)?.let { CallRecordingService.state = it.copy(isPaused = held) }
        RecordingNotificationHelper(context).update(held)
    }

    private suspend fun stop(context: Context) {
        recording = false
        helpers.forEach { it.cancel() }
        val capture = engine ?: return
        engine = null
        capture.stop()
        heldForAnswer = false
        CallRecordingService.stop(context)
        CallRecordingService.state = RecordingServiceState.Standby()
        var uri = (file ?: return).uri
        var name = fileName
        // The caller's name came late: the file takes it.
        val caller = lateCaller?.replace(Regex("[^\\p{L}\\p{N} +.-]"), "")?.trim()
        if (!caller.isNullOrEmpty()) {
            val named = name.substringBeforeLast('.') + "_$caller.aac"
            runCatching { DocumentsContract.renameDocument(context.contentResolver, uri, named) }.getOrNull()?.let {
                uri = it
                name = named
            }
        }
        catalogueVoipRecording(context, uri, name, farHeard = capture.frames > 0)
    }
}
