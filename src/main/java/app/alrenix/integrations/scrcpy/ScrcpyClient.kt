/*
 * Parses a scrcpy audio stream from a blocking InputStream. The stream starts with a 4-byte codec
 * FourCC, followed by repeated packets: an 8-byte PTS-and-flags word, a 4-byte size, then the
 * payload. start() runs the read loop on the caller's thread. It reports the codec first, then
 * each packet, and calls onStreamEnd on EOF or error. stop() and close() may come from another
 * thread, but the volatile flag is only checked between packets.
 */
package app.alrenix.integrations.scrcpy

import app.alrenix.utils.AppLogger
import java.io.BufferedInputStream
import java.io.Closeable
import java.io.DataInputStream
import java.io.EOFException
import java.io.IOException
import java.io.InputStream

class ScrcpyClient(
    private val input: InputStream,
    private val expectedCodec: ScrcpyAudioCodec,
    private val listener: AudioPacketListener,
) : Closeable {

    /**
     * pts already has the flag bits stripped; data is a fresh array holding exactly the payload.
     */
    data class AudioPacket(
        val pts: Long,
        val isConfigPacket: Boolean,
        val data: ByteArray
    )

    /**
     * All callbacks run on the thread that called start(), with onMetadataReceived before any
     * packet.
     */
    interface AudioPacketListener {
        fun onAudioPacket(packet: AudioPacket)
        fun onMetadataReceived(codec: ScrcpyAudioCodec)
        fun onStreamEnd(error: String?)
    }

    /**
     * Volatile so a stop() from another thread is seen by the read loop.
     */
    @Volatile
    private var running: Boolean = false

    fun start() {
        running = true
        // Closing this in finally also closes the underlying input.
        val dataInput = DataInputStream(BufferedInputStream(input))
        try {
            // Read big-endian and must be the very first bytes, since any byte consumed earlier
            // shifts every later header.
            val rawCodecId = dataInput.readInt()
            val receivedCodec = ScrcpyAudioCodec.fromFourCC(rawCodecId)

            AppLogger.d(TAG, "Codec FourCC: received=0x${rawCodecId.toString(16)} resolved=${receivedCodec.cliKey} expected=${expectedCodec.cliKey}")

            // A mismatch is only logged; the listener gets the codec the server actually sent.
            if (receivedCodec != expectedCodec) {
                AppLogger.w(TAG, "Codec mismatch: requested ${expectedCodec.cliKey} but server sent ${receivedCodec.cliKey} (FourCC=0x${rawCodecId.toString(16)})")
            }
            listener.onMetadataReceived(receivedCodec)

            var isFirstPacket = true
            while (running) {
                val envelope = readPacketHeader(dataInput)

                // Only the first packet is checked, and it must carry the config flag; later
                // packets may be of any kind.
                if (isFirstPacket) {
                    if (envelope.isConfig) {
                        isFirstPacket = false
                    } else {
                        throw IOException(
                            "Protocol error: The first packet must be a CONFIG packet, but received a standard packet! " +
                                "(Flags parsed: isMedia=${envelope.isMedia}, isConfig=${envelope.isConfig}, isKeyFrame=${envelope.isKeyFrame}). " +
                                "Did the scrcpy packet format change again?"
                        )
                    }
                }

                // Non-media packets are only logged, then sized, read and forwarded like media
                // ones.
                if (!envelope.isMedia) {
                    val flagsHex = java.lang.Long.toString(envelope.rawPtsAndFlags, 16)
                    AppLogger.w(TAG, "Unexpected session packet detected on audio stream! flags=0x$flagsHex")
                }

                // A size such as 0x7F000000 (2130706432) exceeds 1048576 and stops parsing. This
                // avoids allocating a huge buffer from a misaligned header.
                if (envelope.payloadSize <= 0 || envelope.payloadSize > MAX_PACKET_SIZE) {
                    throw IOException(
                        "Implausible packet size ${envelope.payloadSize} (0x${java.lang.Integer.toHexString(envelope.payloadSize)}) after PTS/Flags 0x${java.lang.Long.toString(envelope.rawPtsAndFlags, 16)} (parsed pts=${envelope.pts}, config=${envelope.isConfig}, keyFrame=${envelope.isKeyFrame}, media=${envelope.isMedia}) - probable stream misalignment (check no extra byte was read before the FourCC header)."
                    )
                }

                // readFully throws EOFException if the stream ends mid-payload, and that is
                // treated as a normal end.
                val payload = ByteArray(envelope.payloadSize).also { dataInput.readFully(it) }
                AppLogger.v(TAG, "Packet: pts=${envelope.pts} config=${envelope.isConfig} keyFrame=${envelope.isKeyFrame} media=${envelope.isMedia} size=${envelope.payloadSize}")
                listener.onAudioPacket(AudioPacket(envelope.pts, envelope.isConfig, payload))
            }
        } catch (_: EOFException) {
            AppLogger.d(TAG, "Given stream was fully read (EOF), nothing else to parse, ending normally.")
            // A null error marks a clean end.
            listener.onStreamEnd(null)
        } catch (e: Exception) {
            AppLogger.w(TAG, "Stream ended with error: ${e.message}")
            // Protocol and size errors thrown above arrive here, and their message is passed on.
            listener.onStreamEnd(e.message)
        } finally {
            runCatching { dataInput.close() }
        }
    }

    /**
     * Takes effect only after the current read returns, and the loop then exits without calling
     * onStreamEnd.
     */
    fun stop() { running = false }
    /**
     * Closing the raw input can make a blocked read in start() throw, which ends through the error
     * path.
     */
    override fun close() { stop(); runCatching { input.close() } }

    /**
     * Reads 12 bytes. For example, 0x4000000000000000 has bit 62 set and bit 63 clear, so it is a
     * media config packet with pts 0.
     */
    private fun readPacketHeader(stream: DataInputStream): AudioEnvelope {
        val ptsAndFlags = stream.readLong()
        val size = stream.readInt()
        return AudioEnvelope(
            rawPtsAndFlags = ptsAndFlags,
            // The three top bits carry flags, the rest is the PTS
            pts = ptsAndFlags and 0x1FFFFFFFFFFFFFFFL,
            isMedia = (ptsAndFlags and PACKET_FLAG_SESSION) == 0L,
            isConfig = (ptsAndFlags and PACKET_FLAG_CONFIG) != 0L,
            isKeyFrame = (ptsAndFlags and PACKET_FLAG_KEY_FRAME) != 0L,
            payloadSize = size,
        )
    }

    private data class AudioEnvelope(
        val rawPtsAndFlags: Long,
        val pts: Long,
        val isMedia: Boolean,
        val isConfig: Boolean,
        val isKeyFrame: Boolean,
        val payloadSize: Int,
    )

    companion object {
        private const val TAG = "CV:ScrcpyClient"
        /**
         * 1 MiB, the largest payload accepted.
         */
        private const val MAX_PACKET_SIZE = 1024 * 1024
        /**
         * When set it marks a non-media packet, so isMedia tests that this bit is clear.
         */
        private const val PACKET_FLAG_SESSION = 1L shl 63
        private const val PACKET_FLAG_CONFIG = 1L shl 62
        private const val PACKET_FLAG_KEY_FRAME = 1L shl 61
    }
}
