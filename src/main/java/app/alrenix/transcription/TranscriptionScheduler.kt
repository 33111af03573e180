/*
 * Decides, after each call, whether its recording is transcribed on the phone. Nothing is queued
 * while the local engines are off, and the mode says what happens otherwise.
 */
package app.alrenix.transcription

import android.content.Context
import app.alrenix.data.AppPreferences
import app.alrenix.data.TranscriptionMode
import app.alrenix.system.upgrade.LocalModelsRemoval

/** Transcription after a call, as the transcription mode allows. */
object TranscriptionScheduler {
    fun transcribeAfterCallIfEnabled(context: Context, displayName: String) {
        if (!LocalModelsRemoval.localEnginesEnabled) return
        // A mode added here must say what happens to [displayName]; manual leaves it to the user.
        when (AppPreferences(context).transcriptionMode) {
            TranscriptionMode.MANUAL -> Unit
        }
    }
}
