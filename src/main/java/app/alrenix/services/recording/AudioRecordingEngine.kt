/*
 * The capture and encoding of one recording. It launches scrcpy-server under adbd's shell for an
 * audio-only AAC session from [source], connects to its socket through adbd's localabstract:
 * service and reads the stream with ScrcpyClient on a thread of its own. Each AAC frame is written
 * to [output] behind an ADTS header built from the stream's config packet, so the file plays as it
 * is. While paused (held) the frames are dropped. stop closes the stream and the server and waits
 * for the reader to end.
 */
package app.alrenix.services.recording

import android.content.Context
import app.alrenix.R
import app.alrenix.integrations.adb.AdbConnectionManager
import app.alrenix.integrations.adb.AdbShell
import app.alrenix.integrations.adb.AdbStream
import app.alrenix.integrations.scrcpy.ScrcpyAudioCodec
import app.alrenix.integrations.scrcpy.ScrcpyAudioSource
import app.alrenix.integrations.scrcpy.ScrcpyClient
import app.alrenix.integrations.scrcpy.ScrcpyConfig
import app.alrenix.utils.AppLogger
import java.io.OutputStream
import kotlin.concurrent.thread

class AudioRecordingEngine(
    private val context: Context,
    private val source: ScrcpyAudioSource,
    private val output: OutputStream,
) : ScrcpyClient.AudioPacketListener {
    val codec = ScrcpyAudioCodec.AAC

    @Volatile var paused = false
    /** Audio frames written so far. */
    @Volatile var frames = 0L
        private set
    /** Why the stream ended early, or null. */
    @Volatile var error: String? = null
        private set

    private var server: AdbStream? = null
    private var client: ScrcpyClient? = null
    private var reader: Thread? = null
    private var adts: ByteArray? = null

    /** Blocks until the audio stream is open; throws [PipelineInitializationException] when it can't be. */
    fun start() {
        if (!AdbShell.ensureConnected(context)) {
            throw PipelineInitializationException(context.getString(R.string.recording_error_connection), "adbd is not reachable")
        }
        val scid = ScrcpyConfig.getRandomSocketName()
        val args = ScrcpyConfig.buildServerArgs(scid, source, codec, BIT_RATE).joinToString(" ")
        server = runCatching {
            AdbShell.openShell(context, "CLASSPATH=${ScrcpyConfig.getServerPath(context)} app_process / ${ScrcpyConfig.SERVER_MAIN_CLASS} $args")
        }.getOrNull()
        // The server needs a moment to listen on its socket.
        val socket = "localabstract:${ScrcpyConfig.SERVER_SOCKET_NAME_PREFIX}$scid"
        val stream = (1..30).firstNotNullOfOrNull {
            runCatching { AdbConnectionManager.getInstance(context).openStream(socket) }.getOrNull() ?: run { Thread.sleep(100); null }
        } ?: run {
            server?.close()
            throw PipelineInitializationException(context.getString(R.string.recording_error_audio), "scrcpy's audio socket $socket did not open")
        }
        val reading = ScrcpyClient(stream.openInputStream(), codec, this)
        client = reading
        reader = thread(isDaemon = true, name = "CV:ScrcpyAudio") { reading.start() }
        AppLogger.i(TAG, "Capturing ${source.cliKey} as ${codec.cliKey}")
    }

    fun stop() {
        client?.close()
        server?.close()
        reader?.join(2_000)
        runCatching { output.close() }
        AppLogger.i(TAG, "Capture stopped after $frames frames")
    }

    override fun onMetadataReceived(codec: ScrcpyAudioCodec) = Unit

    override fun onAudioPacket(packet: ScrcpyClient.AudioPacket) {
        if (packet.isConfigPacket) {
            adts = adtsTemplate(packet.data)
            return
        }
        val header = adts ?: return
        if (paused) return
        val length = packet.data.size + 7
        header[3] = ((header[3].toInt() and 0xFC) or (length shr 11)).toByte()
        header[4] = (length shr 3).toByte()
        header[5] = (((length and 7) shl 5) or 0x1F).toByte()
        output.write(header)
        output.write(packet.data)
        frames++
    }

    override fun onStreamEnd(error: String?) {
        this.error = error
        runCatching { output.flush() }
    }

    companion object {
        private const val TAG = "CV:Engine"
        const val BIT_RATE = 128_000

        /** An ADTS header (no CRC) for the AudioSpecificConfig [config]; the frame length is filled in per frame. */
        fun adtsTemplate(config: ByteArray): ByteArray {
            val profile = (config[0].toInt() and 0xFF shr 3) - 1
            val rateIndex = ((config[0].toInt() and 7) shl 1) or (config[1].toInt() and 0xFF shr 7)
            val channels = (config[1].toInt() shr 3) and 0xF
            return byteArrayOf(
                0xFF.toByte(), 0xF1.toByte(),
                ((profile shl 6) or (rateIndex shl 2) or (channels shr 2)).toByte(),
                ((channels and 3) shl 6).toByte(), 0, 0x1F, 0xFC.toByte(),
            )
        }
    }
}
