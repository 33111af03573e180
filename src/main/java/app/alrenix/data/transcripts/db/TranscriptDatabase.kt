/*
 * Opens one shared Room database for transcripts, their segments and the call summaries, built on
 * first request from the application context.
 */
package app.alrenix.data.transcripts.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(
    entities = [TranscriptEntry::class, TranscriptSegmentEntry::class, CallSummaryEntry::class],
    version = 1,
    exportSchema = false,
)
abstract class TranscriptDatabase : RoomDatabase() {
    abstract fun transcriptDao(): TranscriptDao

    abstract fun summaryDao(): SummaryDao

    companion object {
        const val FILE_NAME = "transcripts.db"

        @Volatile
        private var INSTANCE: TranscriptDatabase? = null

        fun get(context: Context): TranscriptDatabase =
            INSTANCE ?: synchronized(this) {
                INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    TranscriptDatabase::class.java,
                    FILE_NAME,
                ).build().also { INSTANCE = it }
            }
    }
}
