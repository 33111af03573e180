/*
 * Drives the progress bar during summarising. Each pass turns the chunk counts and elapsed time
 * into a shown percent and publishes it, then waits 400 ms. This repeats until the scope is
 * cancelled or the worker is stopped.
 */
package app.alrenix.summary

import app.alrenix.transcription.TranscriptionProgress
import app.alrenix.utils.AppLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlin.jvm.internal.Ref

/**
 * Publishes the summary progress every poll interval while the scope is active;
 * on Stop, asks the model to abort.
 */
internal suspend fun runTicker(
    scope: CoroutineScope,
    worker: SummaryWorker,
    shownPercent: Ref.IntRef,
    completedChunks: Ref.IntRef,
    totalChunks: Ref.IntRef,
    startedAt: Long,
    displayName: String,
    needsTranscription: Boolean,
) {
    while (scope.isActive) {
        if (!worker.isStopped) {
            // The chunk counts are read from shared IntRefs on every pass, so updates made
            // elsewhere show on the next tick. The last shown percent is passed back in, and the
            // new one is stored in the same ref.
            shownPercent.element = TranscriptionProgress.display(
                SummaryProgress.chunkAnchor(completedChunks.element, totalChunks.element),
                System.currentTimeMillis() - startedAt,
                SummaryProgress.estimatedMs(totalChunks.element),
                shownPercent.element,
            )
            publishProgress(
                worker, displayName, completedChunks, totalChunks, needsTranscription,
                shownPercent.element,
            )
            delay(SummaryWorker.ABORT_POLL_MS)
        } else {
            AppLogger.i("CV:SummaryWorker", "Stopped; asking the model to abort")
            // On Stop the engine is signalled once and the loop returns without publishing again.
            SummaryEngine.requestAbort()
            return
        }
    }
}
