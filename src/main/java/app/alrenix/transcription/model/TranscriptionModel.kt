/*
 * Lists the speech models the on-device engine ran, by id and by the file it read from the
 * models folder. They are retired with the local engines; LocalModelsRemoval cancels their
 * downloads by id and deletes their files.
 */
package app.alrenix.transcription.model

/** The on-device speech models. */
enum class TranscriptionModel(val id: String, val fileName: String) {
    WHISPER_BASE("whisper-base", "ggml-base.bin"),
    WHISPER_SMALL("whisper-small", "ggml-small.bin"),
    WHISPER_LARGE_V3_TURBO("whisper-large-v3-turbo", "ggml-large-v3-turbo.bin"),
}
