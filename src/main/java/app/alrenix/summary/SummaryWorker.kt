/*
 * Runs summary generation as WorkManager foreground work. getForegroundInfo supplies the
 * notification, and doWork runs runSummary on the IO dispatcher, passing in the worker itself. The
 * companion holds the Data keys, phase names and error code that progress is published under, plus
 * a flag that any thread can read.
 */
package app.alrenix.summary

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import app.alrenix.R
import app.alrenix.transcription.HeavyWorkNotification
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Background summary generation, run as foreground work.
 */
class SummaryWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    override suspend fun getForegroundInfo(): ForegroundInfo =
        HeavyWorkNotification.forWork(applicationContext, R.string.heavy_work_summarising)

    /**
     * Dispatchers.IO keeps the long model work off the main thread, and runSummary's Result is
     * returned unchanged.
     */
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        runSummary(this@SummaryWorker)
    }

    companion object {
        const val KEY_DISPLAY_NAME = "displayName"
        const val KEY_PHASE = "phase"
        const val KEY_PERCENT = "percent"
        const val KEY_COMPLETED = "completed"
        const val KEY_TOTAL = "total"
        const val KEY_MODEL_ID = "modelId"
        const val KEY_SPEECH_MODEL_ID = "speechModelId"
        const val KEY_ERROR = "error"

        const val PHASE_TRANSCRIBING = "full-transcription"
        const val PHASE_SUMMARISING = "summarising"

        /** Error code: the summary model produced no summary. */
        const val ERROR_NO_SUMMARY = "no-summary"

        // How often Stop is polled and progress is published while the work runs.
        internal const val ABORT_POLL_MS = 400L

        private const val TAG = "CV:SummaryWorker"

        /** True while the transcript for the summary is being prepared. */
        @Volatile
        var preparingTranscript = false
            internal set
    }
}
