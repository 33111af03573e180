/*
 * Defines one stored summary per recording, keyed by its display name. summaryJson holds the whole
 * CallSummary, and searchableText its texts joined for search.
 */
package app.alrenix.data.transcripts.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A recording's summary and the model that wrote it. */
@Entity(tableName = "call_summaries")
data class CallSummaryEntry(
    @PrimaryKey val displayName: String,
    val summaryJson: String,
    val modelId: String,
    val createdAt: Long,
    val searchableText: String,
)
