/*
 * Stores a recording's summary, replacing the one stored before under the same name.
 */
package app.alrenix.data.transcripts.db

import androidx.room.Dao
import androidx.room.Upsert

@Dao
interface SummaryDao {
    @Upsert
    suspend fun upsert(entry: CallSummaryEntry)
}
