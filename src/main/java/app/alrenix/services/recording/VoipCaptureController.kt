/*
 * Keeps call capture in step with the settings. sync works out from the settings whether capture
 * is wanted (app calls, or phone calls) and arms it: a listener on AudioManager's mode (API 31+),
 * which hands each change to VoipRecordingCoordinator, so a call's start and end reach the
 * recorder. captureArmed tells Diagnostics whether that listener stands.
 */
package app.alrenix.services.recording

import android.content.Context
import android.media.AudioManager
import android.os.Build
import app.alrenix.data.AppPreferences
import app.alrenix.data.VersionGate
import app.alrenix.utils.AppLogger

object VoipCaptureController {
    private const val TAG = "CV:VoipCapture"

    private var listener: Any? = null
    private var armedOn: AudioManager? = null
    @Volatile private var armed: Boolean? = null

    /** True when capture is armed, false when it is not, null before the first sync. */
    fun captureArmed(): Boolean? = armed

    @Synchronized
    fun sync(context: Context) {
        val app = context.applicationContext
        val prefs = AppPreferences(app)
        val wanted = prefs.recordingState.isRecordingAllowed && (prefs.isCarrierRecordingEnabled ||
            prefs.voipRecordingEnabled && VersionGate.VOIP_RECORDING.isAvailableOn(Build.VERSION.SDK_INT))
        val audioManager = app.getSystemService(AudioManager::class.java)
        if (wanted && armedOn !== audioManager && audioManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            listener = ModeListenerApi31.create { mode -> onMode(app, mode) }
            ModeListenerApi31.add(audioManager, app.mainExecutor, listener)
            armedOn = audioManager
        } else if (!wanted && listener != null) {
            armedOn?.let { ModeListenerApi31.remove(it, listener) }
            listener = null
            armedOn = null
        }
        armed = listener != null
        AppLogger.i(TAG, "App-call capture ${if (wanted) "wanted" else "off"}, ${if (armed == true) "armed" else "not armed"}")
    }

    private fun onMode(context: Context, mode: Int) {
        AppLogger.d(TAG, "Audio mode $mode")
        VoipRecordingCoordinator.onAudioMode(context, mode)
    }
}
