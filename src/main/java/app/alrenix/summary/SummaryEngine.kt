/*
 * Declares the native entry points of the bundled summary runtime, which runs the GGUF model
 * named by SummaryModel. withModel opens the model, hands the block a session and always frees
 * the model afterwards; requestAbort ends the generation under way early.
 */
package app.alrenix.summary

import android.content.Context

/** JNI bindings to the bundled summary runtime. */
object SummaryEngine {
    /**
     * Runs on first use of this object, so the library is loaded before any external call.
     */
    init {
        System.loadLibrary("summarycv")
    }

    /** A model opened by [withModel]. */
    class Session internal constructor(private val ptr: Long) {
        /** The model's reply to [user] under the [system] instruction, at most [maxTokens] long. */
        fun generate(system: String, maxTokens: Int, user: String): String = complete(ptr, system, maxTokens, user)
    }

    suspend fun <T> withModel(context: Context, modelPath: String, block: suspend (Session) -> T): T {
        val ptr = initModel(modelPath, context.applicationInfo.nativeLibraryDir)
        check(ptr != 0L) { "The summary model did not load" }
        try {
            return block(Session(ptr))
        } finally {
            freeModel(ptr)
        }
    }

    /** Takes no handle: it stops whichever generation is under way. */
    external fun requestAbort()

    private external fun initModel(modelPath: String, libDir: String): Long
    private external fun freeModel(ptr: Long)
    private external fun complete(ptr: Long, system: String, maxTokens: Int, user: String): String
}
