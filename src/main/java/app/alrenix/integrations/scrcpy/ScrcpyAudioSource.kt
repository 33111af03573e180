/*
 * The capture sources the recorder can ask scrcpy-server for. cliKey is the value of its
 * audio_source argument and the form stored in the settings (AppPreferences.audioSource).
 */
package app.alrenix.integrations.scrcpy

import androidx.annotation.StringRes
import app.alrenix.R

enum class ScrcpyAudioSource(val cliKey: String, @StringRes val titleResId: Int) {
    /** Both sides of a phone call, one on each channel. */
    VOICE_CALL_DUAL("voice-call-dual", R.string.source_voice_call_dual),
    MIC_VOICE_COMMUNICATION("mic-voice-communication", R.string.source_mic_voice_communication),
    VOICE_CALL("voice-call", R.string.source_voice_call),
    MIC("mic", R.string.source_mic),
    MIC_VOICE_RECOGNITION("mic-voice-recognition", R.string.source_mic_voice_recognition),
    VOICE_PERFORMANCE("voice-performance", R.string.source_voice_performance),
    PLAYBACK("playback", R.string.source_playback);

    companion object {
        /** Throws for a key no source has (a null key included). */
        fun fromKey(key: String?): ScrcpyAudioSource = entries.first { it.cliKey == key }
    }
}
