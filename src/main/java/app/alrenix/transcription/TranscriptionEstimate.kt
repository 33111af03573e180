/*
 * measure turns a finished run into a real-time factor, blend and blendLoadMs fold new figures
 * into stored ones by exponential smoothing, and estimateMs joins a RunCost with billableMs to
 * predict a duration. The object holds no state, so callers keep the blended values between runs.
 */
package app.alrenix.transcription

/**
 * Turns past measurements of the local model on this device into an estimated
 * duration for an incoming run. Out-of-range measurements are ignored so they
 * cannot turn the estimate absurd.
 */
object TranscriptionEstimate {
    /** Real-time factor used when no believable fallback is given. */
    const val DEFAULT_RTF = 2.0

    // Weight a single new measurement gets against the stored value.
    private const val SMOOTHING = 0.3

    /** The shortest duration a run is charged for. */
    const val WHISPER_WINDOW_MS = 30_000L

    /** Real-time factors outside this range are discarded. */
    private val BELIEVABLE = 0.05..50.0

    /** The believable range of a model load in milliseconds. */
    private val BELIEVABLE_LOAD_MS = 200L..300_000L

    /** The cost of a run: time to load the model, plus its real-time factor. */
    data class RunCost(val loadMs: Long, val rtf: Double)

    /** The duration a run is charged for: the clip's length, but at least one window. */
    fun billableMs(audioMs: Long): Long = maxOf(audioMs, WHISPER_WINDOW_MS)

    /**
     * The real-time factor a run demonstrated: the time the work took, over the
     * billable duration. Null when no audio was transcribed.
     */
    fun measure(audioMs: Long, workMs: Long): Double? =
        if (audioMs <= 0) null else workMs.toDouble() / billableMs(audioMs)

    /**
     * Blends a new model-load measurement into the stored one. An unbelievable
     * measurement is ignored; without a stored value, [fallback] (or the lowest
     * believable load) is used.
     */
    fun blendLoadMs(stored: Long?, measured: Long?, fallback: Long): Long {
        val real = measured?.takeIf { it in BELIEVABLE_LOAD_MS }
        /**
         * A fallback outside the range is replaced by the lowest believable load, 200 ms.
         */
        val floor = fallback.takeIf { it in BELIEVABLE_LOAD_MS }
            ?: BELIEVABLE_LOAD_MS.first
        if (real == null) return stored ?: floor
        if (stored == null) return real
        /**
         * Example: stored 1000 and measured 2000 give 700 + 600 = 1300, with any fraction
         * truncated by toLong.
         */
        return (stored * (1 - SMOOTHING) + real * SMOOTHING).toLong()
    }

    /**
     * Follows the same rule as blendLoadMs for real-time factors: an unbelievable measurement
     * keeps the stored value, and with nothing stored a believable fallback or DEFAULT_RTF is
     * used.
     */
    fun blend(stored: Double?, measured: Double?, fallback: Double): Double {
        val real = measured?.takeIf { it in BELIEVABLE }
        val prior = fallback.takeIf { it in BELIEVABLE } ?: DEFAULT_RTF

        if (real == null) return stored ?: prior
        if (stored == null) return real
        // Example: stored 2.0 and measured 1.0 give 1.4 + 0.3 = 1.7.
        return stored * (1 - SMOOTHING) + real * SMOOTHING
    }

    /** How long a run over [audioMs] of audio should take. */
    fun estimateMs(audioMs: Long, cost: RunCost): Long =
        cost.loadMs + (billableMs(audioMs) * cost.rtf).toLong()
}
