/*
 * Shows or removes a persistent, silent status notification that follows the logging preference.
 * sync reads AppPreferences and calls show or cancel. show makes sure the channel exists, builds a
 * tap intent that reopens MainActivity with a destination extra, and posts under a fixed ID, so
 * repeated calls replace the notification instead of stacking copies. cancel removes it by that
 * same ID.
 */
package app.alrenix.services.debug

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import app.alrenix.MainActivity
import app.alrenix.R
import app.alrenix.data.AppPreferences
import app.alrenix.system.permissions.PermissionChecks
import app.alrenix.ui.navigation.NotificationDestination

object DebugNotificationHelper {
    private const val CHANNEL_ID = "debug_logging_channel"
    private const val NOTIFICATION_ID = 4242

    /**
     * This can be called any number of times, because each call reads the preference again and
     * either re-posts or removes the same notification.
     */
    fun sync(context: Context) {
        val prefs = AppPreferences(context)
        if (prefs.isLoggingEnabled) {
            show(context)
        } else {
            cancel(context)
        }
    }

    fun show(context: Context) {
        createChannel(context)
        val destination = NotificationDestination.Debug
        val intent = Intent(context, MainActivity::class.java).apply {
            // These flags make Android reuse an existing MainActivity instead of stacking a new
            // one; if it is already on top, it gets the intent through onNewIntent.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("app.alrenix.extra.DESTINATION", destination.key)
        }
        // The destination's requestCode keeps this PendingIntent apart from others aimed at
        // MainActivity, and FLAG_UPDATE_CURRENT replaces the extras of a matching one that already
        // exists.
        val pendingIntent = PendingIntent.getActivity(
            context,
            destination.requestCode,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val notification: Notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_warning)
            .setContentTitle(context.getString(R.string.debug_notification_title))
            .setContentText(context.getString(R.string.debug_notification_text))
            .setStyle(
                NotificationCompat.BigTextStyle()
                    .bigText(context.getString(R.string.debug_notification_text)),
            )
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .setAutoCancel(false)
            .setOnlyAlertOnce(true)
            .setCategory(NotificationCompat.CATEGORY_STATUS)
            .setVisibility(NotificationCompat.VISIBILITY_SECRET)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
        // Without permission the method returns quietly; the channel has already been created, but
        // nothing is posted.
        if (!PermissionChecks.hasNotificationPermission(context)) {
            return
        }
        NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, notification)
    }

    fun cancel(context: Context) {
        NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID)
    }

    /**
     * Calling createNotificationChannel again with an existing ID does not reset the user's
     * changes to importance or sound, so show can call this on every post.
     */
    private fun createChannel(context: Context) {
        val channel = NotificationChannel(
            CHANNEL_ID,
            context.getString(R.string.debug_notification_channel_name),
            NotificationManager.IMPORTANCE_LOW,
        ).apply {
            setShowBadge(false)
            enableVibration(false)
            setSound(null, null)
        }
        val manager = context.getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(channel)
    }
}
