/*
 * Decides whether the AP call-capture route applies and checks the platform audio mode for a VoIP
 * call. isVoipAudioMode reads AudioManager's mode once. awaitVoipAudioMode polls that check on the
 * calling thread until it succeeds, a carrier call is seen or time runs out. wantsPolicy combines
 * two preferences with an API-level gate.
 */
package app.alrenix.services.recording

import android.content.Context
import android.media.AudioManager
import android.os.Build
import app.alrenix.data.AppPreferences
import app.alrenix.data.VersionGate

object ApCallRoute {
    const val ROUTE_AP = "ap"
    const val ROUTE_VOICE_CALL = "voice_call"

    /**
     * True when the audio mode is MODE_IN_COMMUNICATION or, on API 33+,
     * MODE_COMMUNICATION_REDIRECT.
     */
    fun isVoipAudioMode(context: Context): Boolean {
        // With no AudioManager the answer is false, not an exception.
        val audioManager = context.getSystemService(AudioManager::class.java) ?: return false
        val mode = audioManager.mode
        // MODE_COMMUNICATION_REDIRECT exists only from API 33, so the SDK check comes before the
        // comparison.
        return mode == AudioManager.MODE_IN_COMMUNICATION ||
            (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && mode == AudioManager.MODE_COMMUNICATION_REDIRECT)
    }

    /**
     * Polls the audio mode for up to [timeoutMs] until it reaches a VoIP mode.
     * Gives up early when the mode is MODE_IN_CALL.
     */
    @Throws(InterruptedException::class)
    fun awaitVoipAudioMode(context: Context, timeoutMs: Long = 1_500L): Boolean {
        val audioManager = context.getSystemService(AudioManager::class.java) ?: return false
        // With the default 1500 ms and 100 ms sleeps, the mode is read about 16 times before the
        // deadline check returns false.
        val deadline = System.currentTimeMillis() + timeoutMs
        while (true) {
            val mode = audioManager.mode
            // isVoipAudioMode reads the mode again by itself; the value from the line above is
            // used only for the in-call check.
            if (isVoipAudioMode(context)) return true
            if (mode == AudioManager.MODE_IN_CALL) return false
            if (System.currentTimeMillis() >= deadline) return false
            // This blocks the calling thread, and an interrupt during the sleep reaches the caller
            // as InterruptedException.
            Thread.sleep(100)
        }
    }

    /**
     * Whether the AP route should be requested: AP call capture and carrier recording are
     * both enabled and VoIP recording is available on this API level.
     */
    fun wantsPolicy(context: Context): Boolean {
        // The preferences are read again on every call, so a toggle takes effect on the next
        // check.
        val prefs = AppPreferences(context)
        return prefs.isApCallCaptureEnabled &&
            prefs.isCarrierRecordingEnabled &&
            VersionGate.VOIP_RECORDING.isAvailableOn(Build.VERSION.SDK_INT)
    }

}
