/*
 * Reduces per-recording channel map guesses to one map by vote, requiring a minimum count and a
 * strict lead over the runner-up.
 */
package app.alrenix.data

/**
 * Decides which [ChannelMap] to trust given the guesses made for a set of
 * recordings. [FirstSpeakerHeuristic] gives a weak signal, so a single
 * first-turn reading is not reliable. This keeps a map only once enough
 * guesses agree.
 */
object ChannelMapCorroboration {
    /**
     * How many recordings must agree on the same map before we trust it.
     * Below this the result is UNKNOWN.
     */
    private const val AGREEMENT_NEEDED = 2

    /**
     * The trusted map for a set of per-recording guesses, or
     * [ChannelMap.UNKNOWN] until enough of them agree on the same
     * non-UNKNOWN value.
     */
    fun trusted(observations: List<ChannelMap>): ChannelMap {
        // UNKNOWN guesses cast no vote, so they neither help nor block agreement.
        val votes = observations.filter { it != ChannelMap.UNKNOWN }
            .groupingBy { it }.eachCount()
        if (votes.isEmpty()) return ChannelMap.UNKNOWN
        val ranked = votes.entries.sortedByDescending { it.value }
        val (winner, count) = ranked.first()
        if (count < AGREEMENT_NEEDED) return ChannelMap.UNKNOWN
        // A tie between two different maps is no better than no evidence.
        val second = ranked.getOrNull(1)?.value ?: 0
        // Example: A_IS_FAR, A_IS_FAR, B_IS_FAR counts 2 against 1 and returns A_IS_FAR; two of
        // each is a tie and returns UNKNOWN.
        return if (count > second) winner else ChannelMap.UNKNOWN
    }
}
