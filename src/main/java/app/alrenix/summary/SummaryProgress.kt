package app.alrenix.summary

/**
 * Progress positions and time estimates for a summary run made of chunks.
 */
internal object SummaryProgress {
    /** Estimated wall-clock time per chunk, used for the initial estimate. */
    const val MILLIS_PER_CHUNK = 130_000L

    /** Percentage share of the progress allotted to the chunks. */
    const val CHUNKS_SHARE = 85

    /** The progress ceiling the chunks phase advances toward, not a rate. */
    fun chunkAnchor(completed: Int, total: Int): Int =
        if (total <= 0 || completed <= 0) 0 else completed.coerceAtMost(total) * CHUNKS_SHARE / total

    /**
     * Estimate for the whole run. Floored at one chunk.
     */
    fun estimatedMs(chunks: Int): Long = MILLIS_PER_CHUNK * chunks.coerceAtLeast(1)
}
