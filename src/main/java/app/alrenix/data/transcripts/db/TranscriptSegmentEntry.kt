/*
 * Defines one spoken segment of a transcript. Segments of a recording share its display name and
 * are read back in position order.
 */
package app.alrenix.data.transcripts.db

import androidx.room.Entity

/** A segment of a recording's transcript, with its speaker when known. */
@Entity(tableName = "transcript_segments", primaryKeys = ["displayName", "position"])
data class TranscriptSegmentEntry(
    val displayName: String,
    val position: Int,
    val text: String,
    val speaker: String? = null,
)
