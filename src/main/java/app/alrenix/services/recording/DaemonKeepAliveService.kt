/*
 * The service that keeps the recorder daemon reachable between calls, started by the first-run
 * step. In the foreground with a quiet notification, it probes the daemon every PROBE_MS; when
 * the probe fails it reconnects with the step DaemonRecoveryPolicy picks: connect again, rebuild
 * the adbd connection, or first turn Wireless debugging back on (WRITE_SECURE_SETTINGS).
 */
package app.alrenix.services.recording

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import android.provider.Settings
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import app.alrenix.integrations.adb.AdbConnectionManager
import app.alrenix.integrations.adb.AdbShell
import app.alrenix.integrations.adb.LoopbackArm
import app.alrenix.server.RecorderBackend
import app.alrenix.server.RecorderConnection
import app.alrenix.utils.AppLogger
import kotlin.concurrent.thread

class DaemonKeepAliveService : Service() {
    private val policy = DaemonRecoveryPolicy()
    @Volatile private var running = false
    private var prober: Thread? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        ServiceCompat.startForeground(
            this, RecordingNotificationHelper.KEEP_ALIVE_ID, RecordingNotificationHelper(this).keepAlive(),
            ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE,
        )
        if (!running) {
            running = true
            prober = thread(isDaemon = true, name = "CV:KeepAlive") {
                while (running) {
                    probe()
                    runCatching { Thread.sleep(PROBE_MS) }
                }
            }
        }
        return START_STICKY
    }

    override fun onDestroy() {
        running = false
        prober?.interrupt()
        super.onDestroy()
    }

    /** One probe: the daemon answers, or one recovery step runs. */
    internal fun probe() {
        if (RecorderConnection.isConnected() && runCatching { RecorderConnection.service?.hostUid() }.getOrNull() != null) {
            policy.onAttemptSucceeded()
            return
        }
        val step = policy.nextStep(
            wirelessDebuggingEnabled = AdbShell.isWirelessDebuggingEnabled(this),
            usbDebuggingEnabled = AdbShell.isUsbDebuggingEnabled(this),
            loopbackArmed = AdbShell.armLoopbackIfNeeded(this) == LoopbackArm.ARMED,
        )
        when (step) {
            RecoveryStep.CONNECT -> Unit
            RecoveryStep.REBUILD_CONNECTION -> AdbConnectionManager.getInstance(this).disconnect()
            RecoveryStep.RESTORE_WIRELESS_DEBUGGING ->
                runCatching { Settings.Global.putInt(contentResolver, ADB_WIFI_ENABLED, 1) }
                    .onFailure { AppLogger.w(TAG, "Cannot turn Wireless debugging back on: ${it.message}") }
        }
        if (RecorderBackend.ensureRunning(this)) policy.onAttemptSucceeded() else policy.onAttemptFailed()
        AppLogger.i(TAG, "Daemon probe failed; $step ${if (policy.isStuck) "(stuck)" else ""}")
    }

    companion object {
        private const val TAG = "CV:KeepAlive"
        private const val PROBE_MS = 60_000L
        private const val ADB_WIFI_ENABLED = "adb_wifi_enabled"

        fun start(context: Context) {
            ContextCompat.startForegroundService(context, Intent(context, DaemonKeepAliveService::class.java))
        }
    }
}
