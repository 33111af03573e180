/*
 * Answers the panel's system questions from Android system services. Each answer is wrapped in
 * runCatching, so a missing service, a missing permission or a thrown exception gives the cautious
 * answer: no call, a metered network, or no notice. isCallActive reads the audio mode first and
 * consults telephony only when that says no call. isUnmetered requires an active network.
 * notifyPairingLost creates its channel every time, then posts under one fixed ID.
 */
package app.alrenix.panel

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioManager
import android.net.ConnectivityManager
import android.telephony.TelephonyManager
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import app.alrenix.MainActivity
import app.alrenix.system.permissions.PermissionChecks
import app.alrenix.utils.AppLogger

// A single place for the small system questions the panel asks before it touches the network:
//  * is a phone call live;
//  * is the active network unmetered (the Wi-Fi-only setting relies on it);
//  * the "your company account was disconnected" notification.
//
// Nothing here handles call audio or changes how a call is recorded — the panel only ever reads which state
// the telephony layer is already in.
object PanelSystem {

    private const val TAG = "CV:PanelSystem"
    private const val CHANNEL_ID = "panel_sync"
    private const val NOTIFICATION_ID = 4801
    private const val REQUEST_CODE = 5101

    /** True while the audio mode or the telephony call state shows a live call. */
    fun isCallActive(context: Context): Boolean {
        // The audio mode needs no permission, which is why it is checked first.
        // MODE_IN_COMMUNICATION also catches voice-over-IP calls.
        val inCall = runCatching {
            val audio = context.getSystemService(AudioManager::class.java)
            val mode = audio?.mode
            mode == AudioManager.MODE_IN_CALL || mode == AudioManager.MODE_IN_COMMUNICATION
        }.getOrDefault(false)
        if (inCall) {
            return true
        }
        return runCatching {
            // Without READ_PHONE_STATE the telephony check is skipped and the answer is false.
            // Because runCatching is inline, this return leaves isCallActive itself.
            if (ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.READ_PHONE_STATE,
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                return false
            }
            val telephony = context.getSystemService(TelephonyManager::class.java)
            // Only OFFHOOK counts. A phone that is only ringing is not treated as a live call.
            telephony?.callState == TelephonyManager.CALL_STATE_OFFHOOK
        }.getOrDefault(false)
    }

    /**
     * True when the active network is not metered. No active network counts as metered: a device that cannot
     * say which network it is on must not push a user's audio over it.
     */
    fun isUnmetered(context: Context): Boolean = runCatching {
        val connectivity = context.getSystemService(ConnectivityManager::class.java) ?: return false
        // Two worked cases: Wi-Fi that the system reports as metered gives false, and so does
        // having no active network at all.
        connectivity.activeNetwork != null && !connectivity.isActiveNetworkMetered
    }.getOrDefault(false)

    /**
     * Shows the "company account disconnected" notice — or returns without doing anything when notifications
     * are off.
     */
    fun notifyPairingLost(context: Context, message: String) {
        runCatching {
            // This return leaves notifyPairingLost before the channel is created or anything is
            // posted.
            if (!PermissionChecks.hasNotificationPermission(context)) {
                return
            }
            val texts = PanelTexts(context)
            // Creating a channel whose ID already exists keeps the user's settings for it and only
            // refreshes its name. That is why this call can run before every notice.
            context.getSystemService(NotificationManager::class.java)
                ?.createNotificationChannel(
                    NotificationChannel(
                        CHANNEL_ID,
                        texts.title,
                        NotificationManager.IMPORTANCE_DEFAULT,
                    ),
                )
            // setPackage limits the intent to this app. NEW_TASK allows the start from a
            // non-activity context, and CLEAR_TOP brings an existing MainActivity forward instead
            // of stacking another copy.
            val tap = Intent(context, MainActivity::class.java).apply {
                setPackage(context.packageName)
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
            // The fixed request code together with FLAG_UPDATE_CURRENT makes every notice reuse
            // one PendingIntent. FLAG_IMMUTABLE satisfies the mutability flag that newer Android
            // versions require.
            val pending = PendingIntent.getActivity(
                context,
                REQUEST_CODE,
                tap,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            // BigTextStyle lets a long message expand past one line. setOnlyAlertOnce keeps a
            // repost of the notice from sounding again while it is still showing.
            val notification = NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_warning)
                .setContentTitle(texts.revokedTitle)
                .setContentText(message)
                .setStyle(NotificationCompat.BigTextStyle().bigText(message))
                .setContentIntent(pending)
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .build()
            // The fixed NOTIFICATION_ID makes a new notice replace the earlier one rather than add
            // a second.
            NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, notification)
        }.onFailure { failure ->
            AppLogger.w(TAG, "Could not post the company account notice: ${failure.javaClass.simpleName}")
        }
    }
}
