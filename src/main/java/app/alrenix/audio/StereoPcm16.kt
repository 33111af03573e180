/*
 * Downmixes little-endian 16-bit stereo PCM into mono, either by averaging each left/right pair or
 * by a headroom mix that stays inside the 16-bit range. Both public methods pass a per-frame
 * mixing function to convert, which checks buffer sizes, walks whole frames and returns the number
 * of mono bytes written.
 */
package app.alrenix.audio

import java.nio.ByteBuffer
import java.nio.ByteOrder

object StereoPcm16 {
    private const val STEREO_FRAME_BYTES = 4

    /**
     * Integer division truncates toward zero, so left -3 and right 0 give -1.
     */
    fun average(stereo: ByteArray, byteCount: Int, mono: ByteArray): Int =
        convert(stereo, byteCount, mono) { a, b -> (a + b) / 2 }

    /**
     * Mixes stereo channels while keeping values inside PCM16 range. When
     * both samples have the same sign, their product (scaled by 32767 for
     * positive and 32768 for negative pairs) is taken off the magnitude of
     * their sum, so the result approaches the PCM16 limits instead of
     * clipping. Opposite-sign pairs are simply summed (they don't overshoot).
     */
    fun mixWithHeadroom(stereo: ByteArray, byteCount: Int, mono: ByteArray): Int =
        convert(stereo, byteCount, mono) { a, b ->
            when {
                a > 0 && b > 0 -> (a + b) - (a * b / 32767)
                a < 0 && b < 0 -> (a + b) + (a * b / 32768)
                else -> a + b
            }
        }

    private inline fun convert(
        stereo: ByteArray,
        byteCount: Int,
        mono: ByteArray,
        mix: (Int, Int) -> Int,
    ): Int {
        val validByteCount = byteCount.coerceAtLeast(0)
        // Negative counts act as zero and a trailing partial frame is ignored, so byteCount 10
        // gives 2 frames and 4 mono bytes.
        val frameCount = validByteCount / STEREO_FRAME_BYTES
        val monoBytes = frameCount * 2
        // Checked before any write, so an undersized buffer throws with mono untouched.
        if (frameCount > stereo.size / STEREO_FRAME_BYTES || monoBytes > mono.size) {
            throw ArrayIndexOutOfBoundsException("PCM16 buffers cannot hold $frameCount frames")
        }
        if (frameCount == 0) return 0

        val source = ByteBuffer.wrap(stereo).order(ByteOrder.LITTLE_ENDIAN)
        val destination = ByteBuffer.wrap(mono).order(ByteOrder.LITTLE_ENDIAN)
        repeat(frameCount) {
            // Each read advances the buffer position, so left must be read before right.
            val left = source.short.toInt()
            val right = source.short.toInt()
            destination.putShort(mix(left, right).toShort())
        }
        return monoBytes
    }
}
