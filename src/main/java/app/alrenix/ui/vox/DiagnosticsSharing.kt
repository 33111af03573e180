/*
 * Runs the share-diagnostics action. The caller's flag tracks progress while the app and system
 * log files are gathered and handed together to shareLogFiles.
 */
package app.alrenix.ui.vox

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import app.alrenix.R
import app.alrenix.system.shareLogFiles
import app.alrenix.system.diagnostics.SystemLogCollector
import app.alrenix.utils.AppLogger

import java.io.File

import kotlin.collections.listOfNotNull

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Builds the app log report on [Dispatchers.IO], then the system log report with a
 * 30 s limit, and shares whichever files were produced. Without an app log report a
 * toast is shown instead. The `sharing` flag is set for the whole run.
 */
internal suspend fun shareDiagnostics(
    context: Context,
    sharing: MutableState<Boolean>,
) {
    sharing.value = true
    try {
        val report = withContext(Dispatchers.IO) {
            AppLogger.buildShareableReport(context)
        }
        // A separate scope lets the system log job be cancelled on timeout without cancelling the
        // caller's coroutine.
        val scope = CoroutineScope(Dispatchers.IO)
        val logcatTask = scope.async { SystemLogCollector.buildReport(context) }
        // After 30 000 ms this yields null, so a slow collector drops out instead of blocking the
        // share.
        val logcat = try {
            withTimeoutOrNull(30_000L) { logcatTask.await() }
        } catch (ce: CancellationException) {
            // The caller was cancelled, so the system log job is stopped with it
            scope.cancel()
            throw ce
        }
        // Timed out: stop the pending system log collection
        if (logcat == null) scope.cancel()
        if (report != null) {
            // listOfNotNull drops a missing system log, so one or two files are shared.
            shareLogFiles(context, listOfNotNull(report, logcat))
        } else {
            Toast.makeText(context, R.string.settings_bugreport_share_empty, Toast.LENGTH_LONG).show()
        }
    } finally {
        // This runs in finally, so the flag also clears on an exception or cancellation.
        sharing.value = false
    }
}
