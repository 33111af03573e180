/*
 * Returns the active entry count straight from the DAO of the shared PanelSyncDatabase, with no
 * caching or filtering.
 */
package app.alrenix.panel

import android.content.Context
import app.alrenix.panel.db.PanelSyncDatabase
import kotlinx.coroutines.CoroutineScope

/** The number of active entries in the sync queue. */
private class PanelSyncQueuedCount(private val app: Context) {
    suspend operator fun invoke(@Suppress("UNUSED_PARAMETER") scope: CoroutineScope): Int =
        PanelSyncDatabase.get(app).dao().activeCount()
}
