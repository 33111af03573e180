/*
 * Labels who speaks when in a stereo recording, one call side a channel, from the audio a
 * transcription run hands it: each block of 16-bit stereo PCM goes to the louder channel, or to
 * MIXED when neither is clearly louder; silence ends a turn. finish gives the turns.
 */
package app.alrenix.server.speakers

import kotlin.math.abs

class OfflineSpeakerLabeller(private val sampleRate: Int = 48_000) {
    private val turns = mutableListOf<SpeakerTurn>()
    private var frames = 0L
    private var louderA = 0L
    private var louderB = 0L

    /** Takes [byteCount] bytes of interleaved little-endian 16-bit stereo PCM as one block. */
    fun feed(stereo: ByteArray, byteCount: Int) {
        var a = 0L
        var b = 0L
        for (i in 0 until byteCount / 4) {
            a += abs(sample(stereo, i * 4))
            b += abs(sample(stereo, i * 4 + 2))
        }
        val count = byteCount / 4
        val startMs = frames * 1_000 / sampleRate
        frames += count
        val endMs = frames * 1_000 / sampleRate
        if (count == 0 || maxOf(a, b) / count < SILENCE) return
        val channel = when {
            a > b * 2 -> SpeakerChannel.A.also { louderA++ }
            b > a * 2 -> SpeakerChannel.B.also { louderB++ }
            else -> SpeakerChannel.MIXED
        }
        val last = turns.lastOrNull()
        if (last != null && last.channel == channel && last.endMs == startMs) turns[turns.lastIndex] = last.copy(endMs = endMs)
        else turns += SpeakerTurn(channel, startMs, endMs)
    }

    fun finish(): List<SpeakerTurn> = turns.toList()

    /** Whether the two call sides sit on separate channels: "separate" once both were heard alone. */
    fun separation(): String = if (louderA > 0 && louderB > 0) "separate" else "mixed"

    private fun sample(pcm: ByteArray, at: Int): Int = (pcm[at].toInt() and 0xFF) or (pcm[at + 1].toInt() shl 8)

    private companion object {
        /** Mean absolute level under which a block counts as silence. */
        const val SILENCE = 300L
    }
}
