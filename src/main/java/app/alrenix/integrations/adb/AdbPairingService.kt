/*
 * Takes the Wireless-debugging pairing code while the user is in the system settings: a
 * foreground notification with a text reply. The code goes to this phone's pairing service; on
 * success the pairing is kept, the shell setup runs, and PhoneSetup hears how it went. A code the
 * phone refuses leaves the notification up for another try.
 */
package app.alrenix.integrations.adb

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.RemoteInput
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import app.alrenix.R
import app.alrenix.data.AppPreferences
import app.alrenix.setup.PhoneSetup
import app.alrenix.utils.AppLogger
import kotlin.concurrent.thread

class AdbPairingService : Service() {
    @Volatile private var worker: Thread? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startForeground(NOTIFICATION_ID, notification())
        val code = intent?.let { RemoteInput.getResultsFromIntent(it)?.getCharSequence(KEY_CODE) }?.toString()?.trim()
        if (!code.isNullOrEmpty() && worker?.isAlive != true) {
            worker = thread(name = "alrenix-pairing") { pair(code) }
        }
        return START_NOT_STICKY
    }

    private fun pair(code: String) {
        PhoneSetup.update(PhoneSetup.Phase.PAIRING)
        val address = AdbShell.findService(this, AdbShell.PAIRING_SERVICE)
        if (address == null) {
            PhoneSetup.manualFallback(this, getString(R.string.pairing_not_found))
            return
        }
        val paired = runCatching {
            AdbConnectionManager.getInstance(this).pair(address.hostString, address.port, code)
        }.onFailure { AppLogger.w(TAG, "Pairing failed: ${it.message}") }
        if (paired.getOrNull() == false) {
            PhoneSetup.manualFallback(this, getString(R.string.pairing_wrong_code))
            return
        }
        if (paired.isFailure) {
            PhoneSetup.failed(this, getString(R.string.pairing_failed))
        } else {
            AppPreferences(this).isAdbPaired = true
            PhoneSetup.update(PhoneSetup.Phase.FINISHING)
            if (runCatching { EasyPhoneSetup.finish(this) }.getOrDefault(false)) PhoneSetup.completed(this)
            else PhoneSetup.failed(this, getString(R.string.pairing_setup_failed))
        }
        stopSelf()
    }

    private fun notification(): Notification {
        val manager = getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL, getString(R.string.pairing_channel), NotificationManager.IMPORTANCE_HIGH)
        )
        val reply = PendingIntent.getService(
            this, 0, Intent(this, AdbPairingService::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
        )
        val input = RemoteInput.Builder(KEY_CODE).setLabel(getString(R.string.pairing_code_label)).build()
        return Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_vox_mark)
            .setContentTitle(getString(R.string.pairing_title))
            .setContentText(getString(R.string.pairing_text))
            .setOngoing(true)
            .addAction(
                Notification.Action.Builder(null, getString(R.string.pairing_code_action), reply)
                    .addRemoteInput(input).build()
            )
            .build()
    }

    companion object {
        private const val TAG = "CV:Pairing"
        private const val CHANNEL = "adb_pairing"
        private const val NOTIFICATION_ID = 4701
        /** The RemoteInput key of the code typed into the notification. */
        const val KEY_CODE = "pairing_code"

        fun start(context: Context) {
            context.startForegroundService(Intent(context, AdbPairingService::class.java))
        }

        fun cancel(context: Context) {
            context.stopService(Intent(context, AdbPairingService::class.java))
        }
    }
}
