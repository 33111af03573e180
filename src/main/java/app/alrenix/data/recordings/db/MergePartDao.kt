package app.alrenix.data.recordings.db

import androidx.room.Dao
import androidx.room.Query

@Dao
interface MergePartDao {
    /** The names of recordings that were merged from parts. */
    @Query("SELECT DISTINCT mergedName FROM merge_parts")
    suspend fun allMergedNames(): List<String>
}
