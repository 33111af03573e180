/*
 * Resets failed sync rows using the current time, then enqueues a run with REPLACE and the stored
 * Wi-Fi-only setting; the reset comes first so that run sees the restored rows.
 */
package app.alrenix.panel

import android.content.Context
import androidx.work.ExistingWorkPolicy
import app.alrenix.panel.db.PanelSyncDatabase

/**
 * Manual "Sync now": give failed items a fresh start, then enqueue an
 * expedited run that replaces any pending one.
 */
internal suspend fun syncNowWork(context: Context) {
    val ctx = context.applicationContext
    val dao = PanelSyncDatabase.get(ctx).dao()
    val now = System.currentTimeMillis()
    dao.retryFailed(now)
    PanelSyncScheduler.enqueueRun(ctx, PanelPreferences(ctx).wifiOnly, ExistingWorkPolicy.REPLACE, true)
}
