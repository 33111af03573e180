/*
 * The audio codecs of a scrcpy-server stream: cliKey is the audio_codec argument, fourCC the id the
 * stream starts with, mime the type of the file the recorder writes.
 */
package app.alrenix.integrations.scrcpy

import java.io.IOException

enum class ScrcpyAudioCodec(val cliKey: String, val fourCC: Int, val mime: String) {
    OPUS("opus", 0x6f707573, "audio/opus"),
    AAC("aac", 0x00616163, "audio/aac"),
    FLAC("flac", 0x666c6163, "audio/flac"),
    RAW("raw", 0x00726177, "audio/raw");

    companion object {
        /**
         * The codec of a stream's first four bytes. The server sends 0 when the capture failed and 1
         * on a configuration error instead of a codec: both, and any unknown id, end the stream.
         */
        fun fromFourCC(id: Int): ScrcpyAudioCodec = entries.firstOrNull { it.fourCC == id } ?: throw IOException(
            when (id) {
                0 -> "The audio stream is disabled: the phone could not capture audio"
                1 -> "The audio stream is disabled: the server's audio configuration failed"
                else -> "Unknown audio codec 0x${id.toString(16)}"
            },
        )
    }
}
