/*
 * Cancels scheduled work before waiting for the lock, so no new run is queued while unpair waits;
 * the lock is released only if it was actually acquired.
 */
package app.alrenix.panel

import android.content.Context
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Unpair the panel: stop future runs, wait for any run that already holds
 * the lock, then wipe state. Returns the result of [PanelSync.unpairLocked].
 */
internal suspend fun unpairWork(context: Context): Boolean {
    val ctx = context.applicationContext
    PanelSyncScheduler.cancelAll(ctx)
    // Bounded wait: after the timeout we proceed without the lock.
    val locked = withTimeoutOrNull(15_000) { PanelSync.runLock.lock() } != null
    return try {
        PanelSync.unpairLocked(ctx)
    } finally {
        if (locked) PanelSync.runLock.unlock()
    }
}
