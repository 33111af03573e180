/*
 * Runs one panel sync for WorkManager and turns its PanelRunResult into a WorkManager Result.
 * Where a follow-up is needed, it queues that run through PanelSyncScheduler. The Wi-Fi-only
 * preference is read only after the sync returns, so any follow-up uses the setting as it stands
 * at that moment. Heartbeat, manual and ordinary runs share this path and differ only in their
 * input flags.
 */
package app.alrenix.panel

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import app.alrenix.utils.AppLogger
import java.util.concurrent.CancellationException

// WorkManager either runs the shared PanelSync engine or chooses a follow-up run. It contains no protocol
// details, which keeps one implementation for normal runs, the heartbeat, and the manual button.
//
// The worker owns only the decision that needs WorkManager's retry/backoff machinery: whether to retry,
// queue a follow-up run, or complete.
class PanelSyncWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): ListenableWorker.Result {
        // Missing keys read as false. runRequest sets only KEY_MANUAL and periodicRequest sets
        // only KEY_PERIODIC, so each run has at most one of these flags true.
        val periodic = inputData.getBoolean(KEY_PERIODIC, false)
        val manual = inputData.getBoolean(KEY_MANUAL, false)
        // A heartbeat ignores the Wi-Fi-only setting (its request only needs a connection); a
        // heartbeat and a Sync now run force the heartbeat, an ordinary or after-call run does not.
        val result = try {
            // Catch Exception only, never CancellationException: the latter must propagate or work cancellation
            // cannot complete. Unrecognised failures are retried rather than converted into "nothing to upload".
            PanelSync.runSync(
                applicationContext,
                wifiOnly = !periodic && PanelPreferences(applicationContext).wifiOnly,
                forceHeartbeat = periodic || manual,
            )
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (exception: Exception) {
            // Only the exception class is logged, never its message.
            AppLogger.w(TAG, "Panel sync run failed: ${exception.javaClass.simpleName}")
            PanelRunResult.RETRY_LATER
        }
        AppLogger.i(TAG, "Panel sync run finished: $result")

        // The Upload over Wi-Fi setting decides the network of any follow-up run.
        val wifiOnly = PanelPreferences(applicationContext).wifiOnly
        return when (result) {
            // A heartbeat hands the retry to a one-time run; one-time runs use WorkManager's backoff.
            PanelRunResult.RETRY_LATER -> if (periodic) {
                PanelSyncScheduler.enqueueRun(
                    applicationContext,
                    wifiOnly,
                    ExistingWorkPolicy.APPEND_OR_REPLACE,
                    manual = false,
                )
                Result.success()
            } else {
                // WorkManager runs this same request again after the exponential backoff, with the
                // same input flags.
                Result.retry()
            }
            // Try again a few minutes after the call.
            PanelRunResult.PAUSED_FOR_CALL -> {
                PanelSyncScheduler.enqueueAfterCall(applicationContext, wifiOnly)
                Result.success()
            }
            // The follow-up here is always built with wifiOnly = true, whatever the setting, so it
            // waits for an unmetered network.
            PanelRunResult.WAITING_FOR_WIFI -> {
                PanelSyncScheduler.enqueueRun(
                    applicationContext,
                    wifiOnly = true,
                    policy = ExistingWorkPolicy.APPEND_OR_REPLACE,
                    manual = false,
                )
                Result.success()
            }
            else -> {
                Result.success()
            }
        }
    }

    companion object {
        /** Input flag: true for the scheduler-internal heartbeat. */
        const val KEY_PERIODIC = "periodic"

        /** Input flag: true for a run the user started with "Sync now". */
        const val KEY_MANUAL = "manual"

        private const val TAG = "CV:PanelSyncWorker"
    }
}
