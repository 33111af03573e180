package app.alrenix.summary

/** One open summary model: each call answers [user] under the [system] instruction. */
internal fun interface SummarySession {
    suspend fun generate(system: String, maxTokens: Int, user: String): String
}
