/*
 * Opens one shared Room database for the sync queue, built on first request from the application
 * context.
 */
package app.alrenix.panel.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(
    entities = [PanelSyncItem::class],
    version = 1,
    exportSchema = false,
)
abstract class PanelSyncDatabase : RoomDatabase() {
    abstract fun dao(): PanelSyncDao

    companion object {
        const val FILE_NAME = "panel_sync.db"

        @Volatile
        private var INSTANCE: PanelSyncDatabase? = null

        /**
         * The volatile read skips the lock once the database exists, and the second check under
         * the lock stops two threads from building two instances.
         */
        fun get(context: Context): PanelSyncDatabase =
            INSTANCE ?: synchronized(this) {
                INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    PanelSyncDatabase::class.java,
                    FILE_NAME,
                ).build().also { INSTANCE = it }
            }
    }
}
