/*
 * Defines the near/far channel map with its stored keys, a per-index far test and parsing back
 * from a stored key.
 */
package app.alrenix.data

/**
 * Maps stereo channel indices (0=A, 1=B) to "near" (the device owner) vs
 * "far" (the other side of the call).
 *
 * Establishment: `FirstSpeakerHeuristic` looks at the first diarization
 * turn of a recording and takes that turn's channel as the far side,
 * giving A_IS_FAR or B_IS_FAR. Weak signal — `ChannelMapCorroboration`
 * trusts a map only once at least two recordings agree. UNKNOWN = neither.
 */
enum class ChannelMap(val key: String) {
    UNKNOWN("unknown"),
    A_IS_FAR("a_far"),
    B_IS_FAR("b_far");

    /**
     * Only index 0 or 1 can ever be far; UNKNOWN, and any other index, is never far.
     */
    fun isFar(channelIndex: Int): Boolean = when (this) {
        UNKNOWN -> false
        A_IS_FAR -> channelIndex == 0
        B_IS_FAR -> channelIndex == 1
    }

    fun nearChannelKey(): String? = when (this) {
        UNKNOWN -> null
        A_IS_FAR -> "B"
        B_IS_FAR -> "A"
    }

    companion object {
        /**
         * Null or unrecognised keys fall back to UNKNOWN instead of throwing.
         */
        fun fromKey(key: String?): ChannelMap = entries.firstOrNull { it.key == key } ?: UNKNOWN
    }
}
