/*
 * Keeps a model file open while summary work runs: run opens the file at modelPath, passes block a
 * session, and returns the block's CallSummary.
 */
package app.alrenix.summary

import android.content.Context

/**
 * Hosts the GGUF model for the duration of a block: open it through SummaryEngine and hand the
 * caller a session.
 */
internal fun interface SummaryModelHost {
    suspend fun run(modelPath: String, block: suspend (SummarySession) -> CallSummary): CallSummary

    companion object {
        /**
         * Adapts the engine's session to SummarySession by forwarding system, maxTokens and user
         * unchanged to generate, inside SummaryEngine.withModel.
         */
        fun default(context: Context): SummaryModelHost = object : SummaryModelHost {
            override suspend fun run(
                modelPath: String,
                block: suspend (SummarySession) -> CallSummary,
            ): CallSummary = SummaryEngine.withModel(context, modelPath) { session ->
                block(SummarySession { system, maxTokens, user ->
                    session.generate(system, maxTokens, user)
                })
            }
        }
    }
}
