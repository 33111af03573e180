/*
 * Maps a scrcpy audio source's CLI key to the matching Android MediaRecorder audio source
 * constant, giving null for keys with no mapping.
 */
package app.alrenix.integrations.scrcpy

import android.media.MediaRecorder

val ScrcpyAudioSource.androidAudioSource: Int?
    get() = when (cliKey) {
        "voice-call-dual" -> MediaRecorder.AudioSource.VOICE_CALL
        "mic-voice-communication" -> MediaRecorder.AudioSource.VOICE_COMMUNICATION
        "voice-call" -> MediaRecorder.AudioSource.VOICE_CALL
        "mic" -> MediaRecorder.AudioSource.MIC
        "mic-voice-recognition" -> MediaRecorder.AudioSource.VOICE_RECOGNITION
        "voice-performance" -> MediaRecorder.AudioSource.VOICE_PERFORMANCE
        else -> null
    }

/**
 * Gives null both when no entry has this key and when the matching entry has no mapping.
 */
fun androidAudioSourceForKey(cliKey: String): Int? = ScrcpyAudioSource.entries.find { it.cliKey == cliKey }?.androidAudioSource
