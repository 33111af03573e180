/*
 * Switches debug logging on or off for the whole app. It stores the choice in app preferences,
 * pushes the new state to the recorder backend's diagnostics and the debug notification, then
 * adjusts system log collection on a background coroutine. Turning logging on first clears the old
 * app logs and host diagnostics, so the new session starts empty.
 */
package app.alrenix.ui.viewmodels

import android.content.Context
import app.alrenix.data.AppPreferences
import app.alrenix.server.RecorderBackend
import app.alrenix.services.debug.DebugNotificationHelper
import app.alrenix.system.diagnostics.SystemLogCollector
import app.alrenix.utils.AppLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

object DebugLoggingSwitch {
    private const val TAG = "CV:Settings"
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, so later toggles can still
     * launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun isEnabled(context: Context): Boolean =
        AppPreferences(context).isLoggingEnabled

    fun setEnabled(context: Context, enabled: Boolean) {
        // Uses the application context when there is one, so the background coroutine does not
        // hold on to a shorter-lived context.
        val appContext = context.applicationContext ?: context
        if (enabled) {
            AppLogger.clearLogs()
            RecorderBackend.clearHostDiagnostics()
        }
        AppPreferences(appContext).isLoggingEnabled = enabled
        RecorderBackend.syncDiagnostics(appContext)
        DebugNotificationHelper.sync(appContext)
        // Adjust the logcat ring in the background; failures are only logged
        scope.launch {
            try {
                if (enabled) SystemLogCollector.onLoggingEnabled(appContext)
                else SystemLogCollector.onLoggingDisabled(appContext)
            } catch (e: Throwable) {
                AppLogger.w(TAG, "Logcat ring adjustment failed: ${e.message}")
            }
        }
    }
}
