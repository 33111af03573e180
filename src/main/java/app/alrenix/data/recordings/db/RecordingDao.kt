/*
 * Reads and writes the recordings table. Rows are written whole by name; a copy is forgotten by its
 * URI, after which rows with no copy left can be dropped.
 */
package app.alrenix.data.recordings.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface RecordingDao {
    @Query("SELECT * FROM recordings ORDER BY lastModified DESC")
    suspend fun all(): List<RecordingEntry>

    @Query("SELECT COUNT(*) FROM recordings")
    suspend fun count(): Int

    @Query("SELECT * FROM recordings WHERE displayName = :displayName LIMIT 1")
    suspend fun findByName(displayName: String): RecordingEntry?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(entry: RecordingEntry)

    @Query("UPDATE recordings SET durationSeconds = :seconds WHERE displayName = :displayName")
    suspend fun setDuration(displayName: String, seconds: Long)

    @Query("DELETE FROM recordings WHERE displayName = :displayName")
    suspend fun deleteByName(displayName: String)

    /** Clears whichever copy column holds [uri]. */
    @Query(
        "UPDATE recordings SET localUri = CASE WHEN localUri = :uri THEN NULL ELSE localUri END, " +
            "driveUri = CASE WHEN driveUri = :uri THEN NULL ELSE driveUri END WHERE localUri = :uri OR driveUri = :uri",
    )
    suspend fun dropCopy(uri: String)

    @Query("DELETE FROM recordings WHERE localUri IS NULL AND driveUri IS NULL")
    suspend fun deleteWithoutCopies()
}
