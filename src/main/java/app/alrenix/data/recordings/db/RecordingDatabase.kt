/*
 * Opens one shared Room database for the recording catalog, built on first request from the
 * application context.
 */
package app.alrenix.data.recordings.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(
    entities = [RecordingEntry::class, MergePart::class],
    version = 1,
    exportSchema = false,
)
abstract class RecordingDatabase : RoomDatabase() {
    abstract fun recordingDao(): RecordingDao

    abstract fun mergePartDao(): MergePartDao

    companion object {
        const val FILE_NAME = "recordings.db"

        @Volatile
        private var INSTANCE: RecordingDatabase? = null

        /**
         * Double-checked locking: the unlocked read serves later calls, and the second check
         * inside synchronized makes two racing first calls build only one database. The
         * application context keeps the singleton from holding an Activity.
         */
        fun get(context: Context): RecordingDatabase =
            INSTANCE ?: synchronized(this) {
                INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    RecordingDatabase::class.java,
                    FILE_NAME,
                ).build().also { INSTANCE = it }
            }
    }
}
