/*
 * Wraps the last speaker-labelling step, finishing the labeller and saving its turns, so that its
 * failures are logged and returned rather than ending the transcription run.
 */
package app.alrenix.transcription

import app.alrenix.data.transcripts.SpeakerTurnsRepository
import app.alrenix.server.speakers.OfflineSpeakerLabeller
import app.alrenix.utils.AppLogger

/**
 * Finishes the labeller and stores its speaker turns for the recording named [displayName].
 * A failure is logged and returned as a failed [Result] instead of being thrown.
 */
internal suspend fun storeSpeakerTurns(
    runner: TranscriptionRunner,
    labeller: OfflineSpeakerLabeller,
    displayName: String
): Result<Boolean> =
    runCatching {
        // The labeller yields its turns only when finished, so this must run after it has received
        // all the audio.
        val turns = labeller.finish()
        AppLogger.i("CV:TranscriptionRunner", "Speaker channels read as ${labeller.separation()}; ${turns.size} turn(s)")
        // Uses the runner's context; the Boolean from this call becomes the success value of the
        // Result.
        SpeakerTurnsRepository.storeFromRecording(runner.context, displayName, turns)
    }.onFailure { AppLogger.w("CV:TranscriptionRunner", "Speaker labels skipped: ${it.message}") }
