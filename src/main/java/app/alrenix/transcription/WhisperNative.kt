/*
 * Declares the native entry points of the bundled speech library, which work on a context handle
 * returned by initContext.
 */
package app.alrenix.transcription

/** JNI bindings to the bundled speech recognition library. */
object WhisperNative {
    /**
     * Runs on first use of this object, so the library is loaded before any external call.
     */
    init {
        System.loadLibrary("whispercv")
    }

    /**
     * The returned handle goes to every per-context call and must be released with freeContext.
     */
    external fun initContext(modelPath: String, libDir: String): Long
    external fun freeContext(ptr: Long)

    /**
     * Results stay in the native context; read them afterwards by index from zero up to
     * segmentCount.
     */
    external fun transcribe(
        ptr: Long,
        audio: FloatArray,
        threads: Int,
        language: String,
        prompt: String,
        vadModelPath: String,
        beamSize: Int,
        maxTextCtx: Int,
    )

    external fun segmentCount(ptr: Long): Int
    external fun segmentText(ptr: Long, index: Int): String
    external fun segmentStartMs(ptr: Long, index: Int): Long
    external fun segmentEndMs(ptr: Long, index: Int): Long
    external fun segmentWords(ptr: Long, index: Int): String
    external fun vadSegmentCount(ptr: Long): Int
    external fun vadSegmentStartMs(ptr: Long, index: Int): Long
    external fun vadSegmentEndMs(ptr: Long, index: Int): Long
    /**
     * These take no handle, so they are not tied to any particular context.
     */
    external fun progressPercent(): Int
    external fun requestAbort()

    external fun systemInfo(libDir: String): String
}
