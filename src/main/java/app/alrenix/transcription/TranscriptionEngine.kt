/*
 * The on-device speech engine, over WhisperNative. transcribe (TranscriptionEngineTranscribe.kt)
 * runs one recording; progressPercent and requestAbort reach the run under way, of which there is
 * one per process, as the native library keeps a single progress value and abort flag.
 */
package app.alrenix.transcription

/** Runs the bundled speech model on a recording. */
object TranscriptionEngine {
    /** 0 to 100 for the run under way. */
    fun progressPercent(): Int = WhisperNative.progressPercent()

    /** Asks the run under way to stop early; safe from any thread. */
    fun requestAbort() {
        WhisperNative.requestAbort()
    }
}
