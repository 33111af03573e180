/*
 * Background job that loads a finished transcript by display name, summarises its segment texts,
 * and upserts the result under that name. The read and the write share one Room transaction, so
 * the stored summary reflects the transcript that was read. Missing input, an unfinished
 * transcript or an empty summary each end in failure.
 */
package app.alrenix.summary

import android.content.Context
import androidx.room.withTransaction
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import app.alrenix.data.transcripts.db.CallSummaryEntry
import app.alrenix.data.transcripts.db.TranscriptDatabase
import app.alrenix.data.transcripts.db.TranscriptState
import app.alrenix.system.upgrade.LocalModelsRemoval

/** Creates a quick summary for a finished transcript and stores it. */
class QuickSummaryWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        // With local engines disabled, the job reports success without doing any work, so it is
        // not retried.
        if (!LocalModelsRemoval.localEnginesEnabled) return Result.success()
        val displayName = inputData.getString("displayName") ?: return Result.failure()
        val database = TranscriptDatabase.get(applicationContext)
        return database.withTransaction {
            val transcript = database.transcriptDao().findTranscript(displayName)
            // A missing transcript also fails here, because its null state is not DONE.
            if (transcript?.state != TranscriptState.DONE) return@withTransaction Result.failure()
            val segments = database.transcriptDao().segmentsFor(displayName)
            val summary = QuickSummary.create(segments.map { it.text }) ?: return@withTransaction Result.failure()
            database.summaryDao().upsert(
                CallSummaryEntry(
                    displayName = displayName,
                    summaryJson = summary.toJson(),
                    modelId = if (transcript.modelId == "live-far-side-pl") QuickSummary.FAR_SIDE_MODEL_ID else QuickSummary.MODEL_ID,
                    createdAt = System.currentTimeMillis(),
                    searchableText = summary.searchableText(),
                ),
            )
            Result.success()
        }
    }
}
