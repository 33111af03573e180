/*
 * Keeps app-call (VoIP) capture in step with the settings. This holds what the first-run step
 * reaches: sync works out from the settings whether capture is wanted. Arming the capture itself
 * comes with the recording work.
 */
package app.alrenix.services.recording

import android.content.Context
import android.os.Build
import app.alrenix.data.AppPreferences
import app.alrenix.data.VersionGate
import app.alrenix.utils.AppLogger

object VoipCaptureController {
    private const val TAG = "CV:VoipCapture"

    fun sync(context: Context) {
        val prefs = AppPreferences(context)
        val wanted = prefs.voipRecordingEnabled && prefs.recordingState.isRecordingAllowed &&
            VersionGate.VOIP_RECORDING.isAvailableOn(Build.VERSION.SDK_INT)
        AppLogger.i(TAG, "App-call capture ${if (wanted) "wanted" else "off"}")
    }
}
