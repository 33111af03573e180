/*
 * Holds what one transcription run works with. The run itself needs the local engines, which are
 * retired in this build (LocalModelsRemoval), so only the context is kept for storeSpeakerTurns.
 */
package app.alrenix.transcription

import android.content.Context

/** A transcription run in [context]. */
class TranscriptionRunner(val context: Context)
