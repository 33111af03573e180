/*
 * Adapts TranscriptionEngine to the Transcriber interface, so callers holding a Transcriber reach
 * the engine without naming it.
 */
package app.alrenix.transcription

import android.content.Context
import android.net.Uri

import app.alrenix.server.speakers.OfflineSpeakerLabeller

/**
 * [Transcriber] that hands the work to [TranscriptionEngine].
 */
internal object EngineTranscriber : Transcriber {
    override suspend fun transcribe(
        context: Context,
        uri: Uri,
        filenameStem: String,
        model: String,
        prompt: String,
        speaker: OfflineSpeakerLabeller,
        settings: DecodeSettings,
    ): List<TranscriptSegment> =
        TranscriptionEngine.transcribe(
            context, uri, filenameStem, model, prompt, settings, speaker,
        )
}
