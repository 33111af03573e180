/*
 * Reads a recording's transcript row and its segments, in the order they were spoken.
 */
package app.alrenix.data.transcripts.db

import androidx.room.Dao
import androidx.room.Query

@Dao
interface TranscriptDao {
    @Query("SELECT * FROM transcripts WHERE displayName = :displayName LIMIT 1")
    suspend fun findTranscript(displayName: String): TranscriptEntry?

    @Query("SELECT * FROM transcript_segments WHERE displayName = :displayName ORDER BY position ASC")
    suspend fun segmentsFor(displayName: String): List<TranscriptSegmentEntry>
}
