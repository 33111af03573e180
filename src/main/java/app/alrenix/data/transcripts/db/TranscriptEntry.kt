/*
 * Defines one transcript row per recording, keyed by its display name. modelId names the speech
 * model that wrote it, and language the language it was transcribed in (null when unknown).
 */
package app.alrenix.data.transcripts.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A recording's transcript: its state and the model that made it. */
@Entity(tableName = "transcripts")
data class TranscriptEntry(
    @PrimaryKey val displayName: String,
    val state: TranscriptState,
    val modelId: String,
    val language: String? = null,
)
