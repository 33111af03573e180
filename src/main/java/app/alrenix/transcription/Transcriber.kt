/*
 * The seam between a transcription run and the speech engine, so the run holds a Transcriber
 * rather than the engine itself; EngineTranscriber is the one that reaches TranscriptionEngine.
 */
package app.alrenix.transcription

import android.content.Context
import android.net.Uri

import app.alrenix.server.speakers.OfflineSpeakerLabeller

/** Turns a recording into timed segments. */
internal interface Transcriber {
    suspend fun transcribe(
        context: Context,
        uri: Uri,
        filenameStem: String,
        model: String,
        prompt: String,
        speaker: OfflineSpeakerLabeller,
        settings: DecodeSettings,
    ): List<TranscriptSegment>
}
