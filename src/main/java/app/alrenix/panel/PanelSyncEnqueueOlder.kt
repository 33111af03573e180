/*
 * Puts recordings from the catalog that fall in a time range into the panel sync queue, then
 * starts a sync run if any were new and sync is enabled.
 */
package app.alrenix.panel

import android.content.Context
import androidx.work.ExistingWorkPolicy
import app.alrenix.data.recordings.RecordingCatalog
import app.alrenix.panel.db.PanelSyncDatabase
import kotlinx.coroutines.CoroutineScope

/** Queues the recordings in the given time range and returns how many were newly queued. */
private class PanelSyncEnqueueOlder(
    private val context: Context,
    private val fromMillis: Long,
    private val untilMillis: Long,
) {
    suspend operator fun invoke(
        @Suppress("UNUSED_PARAMETER") scope: CoroutineScope,
    ): Int {
        val app = context.applicationContext
        val prefs = PanelPreferences(app)
        // An unpaired device queues nothing and schedules no work.
        if (!prefs.isPaired) return 0
        val dao = PanelSyncDatabase.get(app).dao()
        val now = System.currentTimeMillis()
        // Each enqueue is stamped with now plus its index, so three recordings get now, now+1 and
        // now+2; only calls that return true are counted.
        val queued = PanelSync.selectInRange(RecordingCatalog.all(app), fromMillis, untilMillis)
            .mapIndexed { index, recording ->
                PanelSync.enqueue(dao, prefs.installSalt, recording, now + index)
            }.count { it }
        // APPEND_OR_REPLACE puts the run behind unfinished work of the same name instead of
        // dropping that work.
        if (queued > 0 && prefs.syncEnabled) {
            PanelSyncScheduler.enqueueRun(
                app,
                prefs.wifiOnly,
                ExistingWorkPolicy.APPEND_OR_REPLACE,
            )
        }
        return queued
    }
}
