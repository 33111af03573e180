/*
 * Tells the user that a transcription finished, by passing its title and outcome to
 * TranscriptNotifier.
 */
package app.alrenix.transcription

import android.content.Context

/**
 * Tells the user that the transcription titled [title] finished with [outcome].
 */
internal suspend fun announceTranscript(
    context: Context,
    title: String,
    outcome: TranscriptNotice.Outcome,
) {
    TranscriptNotifier.announce(context, title, outcome)
}
