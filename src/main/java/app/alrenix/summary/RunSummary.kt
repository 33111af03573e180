/*
 * The body of SummaryWorker. runSummary checks what could block the summary (SummaryBlocker),
 * first transcribes the recording in full when a speech model is given and its transcript is
 * missing or partial, then splits the finished transcript into chunks (SummaryChunking), has the
 * model summarise each and merges the partial summaries pairwise into one, while runTicker
 * publishes the progress. The result is stored under the recording's name. publishProgress is the
 * ticker's way to publish.
 */
package app.alrenix.summary

import android.net.Uri
import androidx.work.ListenableWorker
import androidx.work.workDataOf
import app.alrenix.data.recordings.RecordingCatalog
import app.alrenix.data.transcripts.db.CallSummaryEntry
import app.alrenix.data.transcripts.db.TranscriptDatabase
import app.alrenix.data.transcripts.db.TranscriptEntry
import app.alrenix.data.transcripts.db.TranscriptSegmentEntry
import app.alrenix.data.transcripts.db.TranscriptState
import app.alrenix.server.speakers.OfflineSpeakerLabeller
import app.alrenix.transcription.DecodeSettings
import app.alrenix.transcription.EngineTranscriber
import app.alrenix.transcription.TranscriptNotice
import app.alrenix.transcription.TranscriptionInFlight
import app.alrenix.transcription.TranscriptionRunner
import app.alrenix.transcription.announceTranscript
import app.alrenix.transcription.storeSpeakerTurns
import app.alrenix.utils.AppLogger
import java.io.File
import java.util.Locale
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

private const val TAG = "CV:SummaryWorker"

/** The longest reply asked of the model for one chunk or one merge. */
private const val MAX_TOKENS = 512

private const val SHAPE =
    "Reply with one JSON object only: {\"headline\": \"...\", \"overview\": \"...\", \"actionItems\": [], " +
        "\"decisions\": [], \"openQuestions\": [], \"keyFacts\": []}."

internal suspend fun runSummary(worker: SummaryWorker): ListenableWorker.Result = coroutineScope {
    val context = worker.applicationContext
    val displayName = worker.inputData.getString(SummaryWorker.KEY_DISPLAY_NAME)
        ?: return@coroutineScope ListenableWorker.Result.failure()
    val model = SummaryModel.fromId(worker.inputData.getString(SummaryWorker.KEY_MODEL_ID)) ?: SummaryModel.DEFAULT
    val speechModel = worker.inputData.getString(SummaryWorker.KEY_SPEECH_MODEL_ID)
    val modelFile = File(File(context.filesDir, "models"), model.fileName)
    val database = TranscriptDatabase.get(context)
    val found = database.transcriptDao().findTranscript(displayName)
    // With a speech model given, a missing, unfinished or live (far side only) transcript is first
    // made whole; that phase has the first 30 % of the progress.
    val needsTranscription = speechModel != null &&
        (found?.state != TranscriptState.DONE || found.modelId == "live-far-side-pl")
    val early = when {
        !modelFile.isFile -> SummaryBlocker.MODEL_MISSING
        TranscriptionInFlight.isAmong(listOf(displayName)) || SummaryWorker.preparingTranscript -> SummaryBlocker.TRANSCRIBING
        else -> null
    }
    if (early != null) {
        AppLogger.w(TAG, "Not summarising: $early")
        return@coroutineScope ListenableWorker.Result.failure()
    }
    if (needsTranscription) transcribeFully(worker, displayName, speechModel!!)
    val transcript = database.transcriptDao().findTranscript(displayName)
    val segments = database.transcriptDao().segmentsFor(displayName).filter { it.text.isNotBlank() }
    val blocker = when {
        transcript == null -> SummaryBlocker.NO_TRANSCRIPT
        transcript.state != TranscriptState.DONE -> SummaryBlocker.TRANSCRIPT_UNFINISHED
        segments.isEmpty() -> SummaryBlocker.TRANSCRIPT_EMPTY
        else -> null
    }
    if (blocker != null || transcript == null) {
        AppLogger.w(TAG, "Not summarising: $blocker")
        return@coroutineScope ListenableWorker.Result.failure()
    }
    worker.setForeground(worker.getForegroundInfo())

    val chunks = SummaryChunking.chunk(segments)
    val language = SummaryLanguage.resolve(
        chosen = null,
        transcriptionSetting = null,
        transcriptLanguage = transcript.language,
        transcriptText = segments.joinToString("\n") { it.text },
        deviceLanguage = Locale.getDefault().language,
    )
    val completed = Ref.IntRef()
    val total = Ref.IntRef().apply { element = SummaryChunking.totalPasses(chunks.size) }
    val startedAt = System.currentTimeMillis()
    val ticker = launch { runTicker(this, worker, Ref.IntRef(), completed, total, startedAt, displayName, needsTranscription) }
    val summary = try {
        runCatching {
            SummaryModelHost.default(context).run(modelFile.path) { session ->
                summarise(session, chunks, language, completed)
            }
        }.onFailure { AppLogger.e(TAG, "Summary failed", it) }.getOrNull()
    } finally {
        ticker.cancel()
    }
    if (summary == null) {
        return@coroutineScope ListenableWorker.Result.failure(workDataOf(SummaryWorker.KEY_ERROR to SummaryWorker.ERROR_NO_SUMMARY))
    }
    database.summaryDao().upsert(
        CallSummaryEntry(
            displayName = displayName,
            summaryJson = summary.toJson(),
            modelId = model.id,
            createdAt = System.currentTimeMillis(),
            searchableText = summary.searchableText(),
        ),
    )
    ListenableWorker.Result.success()
}

/**
 * Transcribes the recording named [displayName] on the phone with [speechModel] and stores the
 * result as its finished transcript, with its speaker turns, and announces it. While it runs,
 * preparingTranscript is set and watchTranscription publishes the phase; a failure is logged,
 * announced, and leaves the transcript as it was.
 */
private suspend fun CoroutineScope.transcribeFully(worker: SummaryWorker, displayName: String, speechModel: String) {
    val context = worker.applicationContext
    val uri = RecordingCatalog.find(context, displayName)?.localUri ?: return
    worker.setForeground(worker.getForegroundInfo())
    SummaryWorker.preparingTranscript = true
    val watcher = launch { watchTranscription(worker, displayName) }
    try {
        runCatching {
            val labeller = OfflineSpeakerLabeller()
            val segments = EngineTranscriber.transcribe(
                context, Uri.parse(uri), displayName.substringBeforeLast('.'), speechModel, "", labeller,
                DecodeSettings(language = null, threads = Runtime.getRuntime().availableProcessors(), beamSize = 5, maxTextCtx = 16_384),
            )
            storeSpeakerTurns(TranscriptionRunner(context), labeller, displayName)
            val dao = TranscriptDatabase.get(context).transcriptDao()
            dao.deleteSegments(displayName)
            dao.insert(
                TranscriptEntry(displayName, TranscriptState.DONE, speechModel),
                segments.mapIndexed { i, segment -> TranscriptSegmentEntry(displayName, i, segment.text) },
            )
        }.onFailure { AppLogger.e(TAG, "Full transcription failed", it) }
            .let { announceTranscript(context, displayName, if (it.isSuccess) TranscriptNotice.Outcome.Stored else TranscriptNotice.Outcome.Failed) }
    } finally {
        watcher.cancel()
        SummaryWorker.preparingTranscript = false
    }
}

/**
 * Summarises each chunk, then merges neighbours pairwise, carrying an odd one up, until one
 * summary is left: SummaryChunking.totalPasses calls in all, each counted in [completed].
 */
private suspend fun summarise(
    session: SummarySession,
    chunks: List<List<TranscriptSegmentEntry>>,
    language: String,
    completed: Ref.IntRef,
): CallSummary {
    val languageName = Locale.forLanguageTag(language).getDisplayLanguage(Locale.ENGLISH).ifBlank { "English" }
    val summarise = "Summarise this part of a phone call transcript in $languageName. $SHAPE"
    val merge = "Merge these two summaries of consecutive parts of one phone call into one, in $languageName. $SHAPE"
    var level = chunks.map { chunk ->
        val text = chunk.joinToString("\n") { segment -> segment.speaker?.let { "$it: ${segment.text}" } ?: segment.text }
        session.generate(summarise, MAX_TOKENS, text).also { completed.element++ }
    }
    while (level.size > 1) {
        level = level.chunked(2).map { pair ->
            if (pair.size == 1) pair[0] else session.generate(merge, MAX_TOKENS, pair.joinToString("\n\n")).also { completed.element++ }
        }
    }
    return CallSummary.fromJson(level.single()) ?: error("The model gave no summary")
}

/**
 * Publishes the summarising phase. After a transcription phase, which had the first 30 % of the
 * bar, [percent] fills the remaining 70 %.
 */
internal suspend fun publishProgress(
    worker: SummaryWorker,
    displayName: String,
    completedChunks: Ref.IntRef,
    totalChunks: Ref.IntRef,
    needsTranscription: Boolean,
    percent: Int,
) {
    worker.setProgress(
        workDataOf(
            SummaryWorker.KEY_DISPLAY_NAME to displayName,
            SummaryWorker.KEY_PHASE to SummaryWorker.PHASE_SUMMARISING,
            SummaryWorker.KEY_PERCENT to if (needsTranscription) 30 + percent * 70 / 100 else percent,
            SummaryWorker.KEY_COMPLETED to completedChunks.element,
            SummaryWorker.KEY_TOTAL to totalChunks.element,
        ),
    )
}
