/*
 * Takes the highest of the provider's percent, a time-based prediction and the previous value, so
 * the bar keeps moving even when the provider reports rarely.
 */
package app.alrenix.transcription

import kotlin.math.exp

/**
 * Derives the displayed transcription progress for one recording from the
 * percentage the provider reported and elapsed wall-clock time, against an
 * estimate of the total run time.
 *
 * Up to the estimate the prediction grows linearly to [AT_ESTIMATE]; past it,
 * a slowing time-based crawl moves it toward [PREDICTION_CEILING].
 *
 * The result never goes below [previous], and stays at or below
 * [PREDICTION_CEILING] until the provider reports 100.
 */
object TranscriptionProgress {
    private const val PREDICTION_CEILING = 95
    private const val AT_ESTIMATE = 90
    private const val CREEP = 1.5
    private const val STARTED = 1

    /**
     * @param reportedPercent the provider's own report
     * @param elapsedMs wall-clock time since the run started
     * @param estimatedMs predicted total run time
     * @param previous last value returned for this run (monotonicity floor)
     */
    fun display(reportedPercent: Int, elapsedMs: Long, estimatedMs: Long, previous: Int): Int {
        val reported = reportedPercent.coerceIn(0, 100)
        if (reported >= 100) return 100
        // With an estimate of 60000 ms, 30000 ms elapsed gives ratio 0.5 and a prediction of 45.
        // At 120000 ms the ratio is 2, giving 90 + 5·(1 − e^−1.5) ≈ 93.88, which truncates to 93.
        val predicted = if (estimatedMs > 0) {
            val ratio = elapsedMs.toDouble() / estimatedMs
            if (ratio <= 1.0) {
                (AT_ESTIMATE * ratio).toInt()
            } else {
                AT_ESTIMATE + ((PREDICTION_CEILING - AT_ESTIMATE) * (1 - exp(-CREEP * (ratio - 1.0)))).toInt()
            }
        } else {
            // Without a positive estimate there is no prediction, and the value follows the
            // report, floored at 1 so a started run never shows 0. The crawl term stays under 5,
            // so prediction alone tops out at 94.
            0
        }
        // Until the provider reports completion, the ceiling caps every value.
        return maxOf(reported, predicted, previous, STARTED).coerceAtMost(PREDICTION_CEILING)
    }
}
