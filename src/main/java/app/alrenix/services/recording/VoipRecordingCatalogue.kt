/*
 * Finishes a saved VoIP capture in a fixed order inside one try block. It optionally measures the
 * audio and deletes it when it is under the minimum duration. Otherwise it adds a catalog row,
 * notifies the panel, saves flags and speaker turns, writes a metadata sidecar, schedules
 * transcription, records a setup-health outcome, and routes the file and its sidecar to storage.
 * Every later step keys on entryName. A throw at any step skips all remaining steps and is only
 * logged.
 */
package app.alrenix.services.recording

import android.content.Context
import android.net.Uri

import androidx.documentfile.provider.DocumentFile

import app.alrenix.data.AppPreferences
import app.alrenix.data.health.CallOutcome
import app.alrenix.data.health.CallOutcomes
import app.alrenix.data.health.SetupFingerprint
import app.alrenix.data.health.SetupHealthStore
import app.alrenix.data.health.record
import app.alrenix.data.recordings.RecordingCatalog
import app.alrenix.data.recordings.RecordingsRepository
import app.alrenix.data.transcripts.FlagRepository
import app.alrenix.data.transcripts.SpeakerTurnsRepository
import app.alrenix.panel.PanelSync
import app.alrenix.system.interop.MetadataSidecar
import app.alrenix.system.storage.MinDurationPolicy
import app.alrenix.system.storage.SafHelper
import app.alrenix.system.storage.StorageRouter
import app.alrenix.transcription.AudioDecoder
import app.alrenix.transcription.TranscriptionScheduler
import app.alrenix.utils.AppLogger

private const val TAG = "CV:VoipRec"

/**
 * Post-encode cataloguing for a finished VoIP recording: duration policy,
 * catalog rows, metadata sidecar, transcription scheduling, and the
 * setup-health outcome — OR a discard of too-short captures.
 *
 * [farHeard] is passed on to [CallOutcomes] when classifying the outcome.
 * The outcome is written via [record], so a VoIP call shows up in the
 * setup-health log as well as in the recordings list.
 */
internal suspend fun catalogueVoipRecording(
    context: Context,
    safUri: Uri,
    entryName: String,
    farHeard: Boolean,
) {
    // Only the speaker-turn and setup-health steps have their own runCatching. A failure anywhere
    // else jumps here and abandons everything after it, including routing.
    try {
        // SAF can report a negative size when it cannot size the file.
        val fileSize = SafHelper.fileSize(context, safUri)

        val prefs = AppPreferences(context)
        // A value of zero or less skips the duration check entirely, so the file is never decoded
        // and is always kept.
        val minDurationSeconds = prefs.minDurationSeconds
        if (minDurationSeconds > 0) {
            val durationMs = AudioDecoder.durationMs(context, safUri)
            if (MinDurationPolicy.shouldDiscard(durationMs, minDurationSeconds)) {
                AppLogger.i(
                    TAG,
                    "Discarding VoIP '$entryName': ${durationMs}ms is under the " +
                        "${minDurationSeconds}s minimum.",
                )
                // The early return after this delete happens before any catalog, flag or sidecar
                // write, so a discarded capture leaves no rows behind.
                SafHelper.deleteDocument(
                    DocumentFile.fromSingleUri(context, safUri),
                    "the too-short VoIP recording '$entryName'",
                )
                // Nothing has been catalogued yet.
                return
            }
        }

        // The catalog time is the moment of cataloguing, not the call start parsed from the name
        // below. fileSize may be negative here.
        RecordingCatalog.recordLocal(
            context,
            entryName,
            safUri,
            fileSize,
            System.currentTimeMillis(),
        )

        // Let the Panel know a recording finished.
        PanelSync.onRecordingFinished(context, entryName)

        // Flags are stored under the same entryName that the catalog row and transcription use.
        FlagRepository.save(context, entryName, PendingFlags.drain())

        // Best effort: a failure here is only logged.
        runCatching { SpeakerTurnsRepository.collectAfterCall(context, entryName, false) }
            .onFailure { AppLogger.w(TAG, "Could not collect VoIP speaker turns: ${it.message}") }

        // When the name gives no start time, the sidecar falls back to the current time.
        val parsed = RecordingsRepository.parseName(entryName)
        // The folder URI is read from a fresh AppPreferences instance. The null arguments and "A"
        // are passed as they stand.
        MetadataSidecar.writeIfEnabled(
            context,
            AppPreferences(context).recordingFolderUri,
            entryName,
            parsed.startedAtMillis ?: System.currentTimeMillis(),
            null,
            null,
            parsed.number,
            parsed.contactName,
            null,
            "A",
        )

        TranscriptionScheduler.transcribeAfterCallIfEnabled(context, entryName)

        // The outcome is written for every sized file; a Verified outcome also
        // shows the recording-ended notification.
        if (fileSize < 0L) {
            // SAF could not size this file, so no outcome is recorded.
            AppLogger.i(TAG, "VoIP file size unknown for '$entryName' (SAF reported $fileSize); skipping the setup-health write")
        } else {
            // Wrapping this step keeps a health-store or notification failure from skipping the
            // log line and the routing that follow.
            runCatching {
                // Only fileSize, the fixed false and farHeard reach the classifier. A size of 0
                // still gets an outcome, because only negative sizes skip this branch.
                val outcome = CallOutcomes.of(fileSize, false, farHeard)
                SetupHealthStore(context).record(
                    outcome,
                    System.currentTimeMillis(),
                    entryName,
                    SetupFingerprint.of(AppPreferences(context)),
                )
                if (outcome is CallOutcome.Verified) {
                    RecordingNotificationHelper(context).showRecordingEnded()
                }
            }.onFailure { AppLogger.w(TAG, "Could not record setup health for '$entryName': ${it.message}") }
        }

        // A negative size still reaches this log when SAF could not measure the file.
        AppLogger.i(TAG, "VoIP recording catalogued: $entryName ($fileSize bytes)")

        // Hand off to configured destinations, then the metadata sidecar.
        StorageRouter.route(context, safUri, entryName, VoipRecordingCoordinator.codecMime)
        // The sidecar is routed after the audio file, under the name that MetadataSidecar derives
        // from entryName, as JSON.
        StorageRouter.routeSidecar(
            context,
            entryName,
            MetadataSidecar.sidecarNameFor(entryName),
            "application/json",
        )
    } catch (t: Throwable) {
        // Log and swallow so this cataloguing can never take the process down.
        AppLogger.e(TAG, "Cataloguing the VoIP recording failed: ${t.message}", t)
    }
}
