/*
 * Starts the recorder daemon through adbd's shell when it does not answer, and passes the
 * diagnostics settings on to it.
 */
package app.alrenix.server

import android.content.Context
import app.alrenix.data.AppPreferences
import app.alrenix.integrations.adb.AdbShell
import app.alrenix.utils.AppLogger
import kotlin.concurrent.thread

object RecorderBackend {
    private const val TAG = "CV:Recorder"
    /** The daemon's entry point in this app's own package, run by app_process as the shell user. */
    private const val MAIN_CLASS = "app.alrenix.server.RecorderHost"

    /** True once the daemon answers; starts it first when it does not. Blocks, so not on the main thread. */
    fun ensureRunning(context: Context): Boolean {
        if (!AdbShell.ensureConnected(context)) return false
        if (!RecorderConnection.connect(context)) {
            val apk = context.applicationInfo.sourceDir
            AppLogger.i(TAG, "Starting the recorder daemon")
            runCatching {
                AdbShell.openShell(
                    context,
                    "CLASSPATH=$apk nohup app_process / $MAIN_CLASS ${RecorderConnection.SOCKET} >/dev/null 2>&1 &",
                ).use { it.openInputStream().readBytes() }
            }
            // The daemon needs a moment to open its socket.
            if ((1..20).none { Thread.sleep(150); RecorderConnection.connect(context) }) return false
        }
        syncDiagnostics(context)
        return true
    }

    /** Tells the daemon whether debug logging is on. */
    fun syncDiagnostics(context: Context) {
        val enabled = AppPreferences(context).isLoggingEnabled
        thread(isDaemon = true) { runCatching { RecorderConnection.service?.setLogging(enabled) } }
    }

    /** Has the daemon drop the diagnostics it has gathered. */
    fun clearHostDiagnostics() {
        thread(isDaemon = true) { runCatching { RecorderConnection.service?.clearDiagnostics() } }
    }
}
