/*
 * Builds the ongoing notice that long on-device work runs under as a foreground service. Every
 * piece of heavy work shares one channel and one notification ID, so only one notice shows at a
 * time; the title says what the work is.
 */
package app.alrenix.transcription

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.ServiceInfo
import android.os.Build
import androidx.annotation.StringRes
import androidx.core.app.NotificationCompat
import androidx.work.ForegroundInfo
import app.alrenix.R

object HeavyWorkNotification {
    private const val CHANNEL_ID = "heavy_work"
    private const val NOTIFICATION_ID = 4343

    /** The foreground notice for work titled [titleRes], as a data-sync service from Android 10. */
    fun forWork(context: Context, @StringRes titleRes: Int): ForegroundInfo {
        val channel = NotificationChannel(
            CHANNEL_ID,
            context.getString(R.string.heavy_work_channel_name),
            NotificationManager.IMPORTANCE_LOW,
        )
        context.getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_vox_mark)
            .setContentTitle(context.getString(titleRes))
            .setProgress(0, 0, true)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ForegroundInfo(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            ForegroundInfo(NOTIFICATION_ID, notification)
        }
    }
}
