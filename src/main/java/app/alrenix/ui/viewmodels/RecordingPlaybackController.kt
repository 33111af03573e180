/*
 * Plays one recording at a time through MediaPlayer and publishes what it is doing as a
 * PlaybackState: which recording, its phase, and the position and length in milliseconds (as
 * Float, the slider's unit). Starting another recording releases the previous player; a finished
 * or stopped recording returns to the idle state.
 */
package app.alrenix.ui.viewmodels

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import app.alrenix.utils.AppLogger
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class RecordingPlaybackController(private val context: Context) {
    enum class Phase { IDLE, LOADING, PLAYING, PAUSED, ERROR }

    data class PlaybackState(
        val activeUri: Uri? = null,
        val phase: Phase = Phase.IDLE,
        val positionMs: Float = 0f,
        val durationMs: Float = 0f,
    )

    private val _state = MutableStateFlow(PlaybackState())
    val state: StateFlow<PlaybackState> = _state.asStateFlow()

    private var player: MediaPlayer? = null

    fun play(uri: Uri) {
        stop()
        _state.value = PlaybackState(uri, Phase.LOADING)
        val mp = MediaPlayer()
        player = mp
        mp.setOnPreparedListener {
            it.start()
            _state.value = PlaybackState(uri, Phase.PLAYING, 0f, it.duration.toFloat())
        }
        mp.setOnCompletionListener { stop() }
        mp.setOnErrorListener { _, what, extra -> fail(uri, "error $what/$extra"); true }
        try {
            mp.setDataSource(context, uri)
            mp.prepareAsync()
        } catch (e: Exception) {
            fail(uri, e.message)
        }
    }

    fun pause() {
        val mp = player ?: return
        if (mp.isPlaying) mp.pause()
        _state.update { it.copy(phase = Phase.PAUSED, positionMs = mp.currentPosition.toFloat()) }
    }

    fun resume() {
        val mp = player ?: return
        mp.start()
        _state.update { it.copy(phase = Phase.PLAYING) }
    }

    fun seekTo(positionMs: Int) {
        val mp = player ?: return
        mp.seekTo(positionMs)
        _state.update { it.copy(positionMs = positionMs.toFloat()) }
    }

    /** Reads the current position into the state, while a player is active. */
    fun syncPosition() {
        val mp = player ?: return
        _state.update { it.copy(positionMs = mp.currentPosition.toFloat()) }
    }

    fun stop() {
        player?.release()
        player = null
        _state.value = PlaybackState()
    }

    private fun fail(uri: Uri, reason: String?) {
        AppLogger.w("CV:Playback", "Cannot play $uri: $reason")
        player?.release()
        player = null
        _state.value = PlaybackState(uri, Phase.ERROR)
    }
}
