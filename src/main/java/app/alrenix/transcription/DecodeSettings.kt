/*
 * Carries the decoding choices of one transcription run to WhisperNative.transcribe: the language
 * (null = auto-detect), the thread count, the beam size, the text context and the voice-activity
 * model ("" = none).
 */
package app.alrenix.transcription

/** How one recording is decoded. */
data class DecodeSettings(
    val language: String?,
    val threads: Int,
    val beamSize: Int,
    val maxTextCtx: Int,
    val vadModelPath: String = "",
)
