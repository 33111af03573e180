/*
 * Holds the fixed scrcpy server settings and builds the argument list that launches the server for
 * audio only. The version constant appears both in the jar file name and as the first server
 * argument, so the two stay in step. The random socket name is passed as scid.
 */
package app.alrenix.integrations.scrcpy

import android.content.Context
import android.os.Build
import java.security.SecureRandom

object ScrcpyConfig {

    const val SCRCPY_VERSION = "4.0"

    const val EXPECTED_SERVER_SHA256 = "84924bd564a1eb6089c872c7521f968058977f91f5ff02514a8c74aff3210f3a"

    const val SERVER_MAIN_CLASS = "com.genymobile.scrcpy.Server"
    const val SERVER_SOCKET_NAME_PREFIX = "scrcpy_"

    /**
     * Falls back to the external cache dir, and throws if neither external dir exists.
     */
    fun getServerPath(context: Context): String {
        val destinationRoot = context.getExternalFilesDir(null)
            ?: context.getExternalCacheDir()
            ?: throw IllegalStateException("Shared storage unavailable.")
        return destinationRoot.absolutePath + "/scrcpy-$SCRCPY_VERSION-server.jar"
    }

    /**
     * Builds the command-line arguments for the scrcpy server.
     */
    fun buildServerArgs(
        socketName: String,
        audioSource: ScrcpyAudioSource,
        audioCodec: ScrcpyAudioCodec,
        audioBitRate: Int,
    ): List<String> {
        // Video and control are turned off, leaving an audio-only session.
        val args = mutableListOf(
            SCRCPY_VERSION,
            "log_level=info",
            "video=false",
            "audio=true",
            "control=false",
            "tunnel_forward=true",
            "send_dummy_byte=false",
            "scid=$socketName",
            "audio_source=${audioSource.cliKey}",
            "audio_codec=${audioCodec.cliKey}",
            "send_device_meta=false",
            "send_frame_meta=true",
            "send_stream_meta=true",
        )
        // A non-positive bit rate adds no bit rate argument.
        if (audioBitRate > 0) {
            args.add("audio_bit_rate=$audioBitRate")
        }
        if (audioSource == ScrcpyAudioSource.PLAYBACK && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            args.add("audio_dup=true")
        }
        return args
    }

    /**
     * Gives a value in 0 until Int.MAX_VALUE as hex padded to 8 characters, so 255 becomes
     * 000000ff.
     */
    fun getRandomSocketName(): String = SecureRandom().nextInt(Int.MAX_VALUE)
        .toString(16)
        .padStart(8, '0')

    const val AUDIO_SAMPLE_RATE = 48000
    const val AUDIO_CHANNELS = 2
}
