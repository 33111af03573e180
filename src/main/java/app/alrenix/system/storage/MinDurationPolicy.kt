/*
 * Discards only when a minimum is set and the duration is known and below it.
 */
package app.alrenix.system.storage

/**
 * Minimum-duration guard: discard a recording shorter than the configured minimum.
 * An unknown (non-positive) duration is never discarded.
 */
object MinDurationPolicy {

    /** Preset thresholds, in seconds. 0 = off. */
    val PRESET_SECONDS = listOf(0, 5, 10, 30, 60)

    /**
     * With minSeconds 5, a duration of 4999 ms is discarded, while 5000 ms or 0 ms is kept.
     */
    fun shouldDiscard(durationMs: Long, minSeconds: Int): Boolean =
        minSeconds > 0 && durationMs > 0 && durationMs < minSeconds * 1000L
}
