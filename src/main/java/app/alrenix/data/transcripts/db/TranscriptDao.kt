/*
 * Reads a recording's transcript row and its segments, in the order they were spoken, and stores
 * a transcript made in place of the one before.
 */
package app.alrenix.data.transcripts.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface TranscriptDao {
    @Query("SELECT * FROM transcripts WHERE displayName = :displayName LIMIT 1")
    suspend fun findTranscript(displayName: String): TranscriptEntry?

    @Query("SELECT * FROM transcript_segments WHERE displayName = :displayName ORDER BY position ASC")
    suspend fun segmentsFor(displayName: String): List<TranscriptSegmentEntry>

    @Query("DELETE FROM transcript_segments WHERE displayName = :displayName")
    suspend fun deleteSegments(displayName: String)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(transcript: TranscriptEntry, segments: List<TranscriptSegmentEntry>)
}
