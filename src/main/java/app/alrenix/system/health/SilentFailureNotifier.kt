/*
 * Alerts about work that fails without the user seeing it. Turning off the cloud backup clears the
 * alert that the copies have stalled.
 */
package app.alrenix.system.health

import android.content.Context
import androidx.core.app.NotificationManagerCompat

object SilentFailureNotifier {
    private const val SYNC_STALLED_ID = 4207

    fun clearSyncStalled(context: Context) {
        NotificationManagerCompat.from(context).cancel(SYNC_STALLED_ID)
    }
}
