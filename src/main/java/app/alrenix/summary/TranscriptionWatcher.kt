/*
 * Polls every 400 ms during transcription and publishes the engine's percent under the
 * transcribing phase. On Stop it asks the transcription engine to abort and returns.
 */
package app.alrenix.summary

import app.alrenix.transcription.TranscriptionEngine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/** Publishes transcription progress and watches for Stop during the transcription phase. */
internal suspend fun CoroutineScope.watchTranscription(
    worker: SummaryWorker,
    displayName: String,
) {
    try {
        while (isActive) {
            if (worker.isStopped) {
                TranscriptionEngine.requestAbort()
                return
            }
            // Give the transcription phase the first 30% of the bar.
            val pct = TranscriptionEngine.progressPercent() * 30 / 100
            // An engine value of 50 gives 50 * 30 / 100 = 15, and integer division rounds down.
            worker.setProgress(
                androidx.work.Data.Builder()
                    .put(SummaryWorker.KEY_DISPLAY_NAME, displayName)
                    .put(SummaryWorker.KEY_PHASE, SummaryWorker.PHASE_TRANSCRIBING)
                    .put(SummaryWorker.KEY_PERCENT, pct)
                    .build()
            )
            delay(SummaryWorker.ABORT_POLL_MS)
        }
    } finally {
        // The finally block also runs on cancellation, so a Stop that comes during delay still
        // reaches the engine.
        if (worker.isStopped) TranscriptionEngine.requestAbort()
    }
}
