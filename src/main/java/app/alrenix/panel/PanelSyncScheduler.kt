/*
 * Builds the WorkManager requests that run PanelSyncWorker, queues them under three unique names,
 * and cancels them. networkTypeFor feeds constraintsFor, which both request builders use.
 * runRequest serves enqueueRun and enqueueAfterCall, and periodicRequest serves ensurePeriodic.
 * Because each kind of run has its own unique name, replacing or cancelling one kind leaves the
 * other two alone. WORK_TAG is the same on all of them. Every enqueue and cancel sits inside
 * runCatching, so a WorkManager failure never reaches the caller.
 */
package app.alrenix.panel

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequest
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import app.alrenix.utils.AppLogger
import java.util.concurrent.TimeUnit

// Every panel run is a WorkManager job whose network constraint comes from the "Upload over Wi-Fi only"
// setting; constraintsFor is the place that translates it into the network type WorkManager understands.
//
//  * ordinary runs share one unique chain (WORK_NAME); the caller picks how a new run meets a queued one
//  * a failed run backs off exponentially, starting from BACKOFF_SECONDS
//  * a run held back by a live phone call is queued again a few minutes later under its own unique name
//  * a periodic heartbeat wakes the account about every six hours; it ignores the Wi-Fi-only setting
object PanelSyncScheduler {
    /**
     * The same prefix is used by the worker's tag, so every panel log line can be filtered
     * together.
     */
    private const val TAG = "CV:PanelSyncScheduler"

    /** Unique chain name for ordinary and advisory runs. */
    const val WORK_NAME = "panel_sync"

    /** Unique name for the run queued after a phone call. */
    const val AFTER_CALL_WORK_NAME = "panel_sync_after_call"

    /** Unique name for the scheduler-internal heartbeat. */
    const val PERIODIC_WORK_NAME = "panel_sync_periodic"

    /** Work-manager tag shared by every panel chain (useful when dumping the queue). */
    const val WORK_TAG = "panel_sync"

    /** Heartbeat interval. */
    const val PERIOD_HOURS = 6L

    /** Delay before the run queued after a phone call. */
    const val AFTER_CALL_DELAY_MINUTES = 3L

    /** Initial delay of the exponential backoff. */
    const val BACKOFF_SECONDS = 30L

    /** The one place that decides the network every panel run must have. */
    fun networkTypeFor(wifiOnly: Boolean): NetworkType =
        if (wifiOnly) NetworkType.UNMETERED else NetworkType.CONNECTED

    /** Constraint set every panel run shares. Battery is deliberately not gated. */
    fun constraintsFor(wifiOnly: Boolean): Constraints =
        Constraints.Builder()
            .setRequiredNetworkType(networkTypeFor(wifiOnly))
            .build()

    /** Builds an advisory run waiting for a suitable network. */
    fun runRequest(
        wifiOnly: Boolean,
        manual: Boolean = false,
        delayMinutes: Long = 0L,
    ): OneTimeWorkRequest =
        OneTimeWorkRequestBuilder<PanelSyncWorker>()
            .setConstraints(constraintsFor(wifiOnly))
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, BACKOFF_SECONDS, TimeUnit.SECONDS)
            .setInitialDelay(delayMinutes, TimeUnit.MINUTES)
            .setInputData(workDataOf(PanelSyncWorker.KEY_MANUAL to manual))
            .addTag(WORK_TAG)
            .build()

    /** Builds the heartbeat. Its network constraint is not the user's Wi-Fi-only setting. */
    fun periodicRequest(): PeriodicWorkRequest =
        PeriodicWorkRequestBuilder<PanelSyncWorker>(PERIOD_HOURS, TimeUnit.HOURS)
            .setConstraints(constraintsFor(wifiOnly = false))
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, BACKOFF_SECONDS, TimeUnit.SECONDS)
            .setInputData(workDataOf(PanelSyncWorker.KEY_PERIODIC to true))
            .addTag(WORK_TAG)
            .build()

    /** Queues an advisory run. [manual] marks a run the user started. */
    fun enqueueRun(
        context: Context,
        wifiOnly: Boolean,
        policy: ExistingWorkPolicy,
        manual: Boolean = false,
    ) {
        // A failure is logged by exception class only, and the caller is not told.
        runCatching {
            // Because the work is unique under WORK_NAME, the policy decides what happens to a run
            // already queued there. KEEP ignores the new run. REPLACE cancels the old one.
            // APPEND_OR_REPLACE, which the worker uses, chains the new run after a pending one, or
            // starts fresh if that chain failed or was cancelled.
            WorkManager.getInstance(context).enqueueUniqueWork(WORK_NAME, policy, runRequest(wifiOnly, manual))
        }.onFailure { failure ->
            AppLogger.w(TAG, "Could not queue a panel sync run: ${failure.javaClass.simpleName}")
        }
    }

    /** Queues a delayed run after a phone call, replacing any earlier one. */
    fun enqueueAfterCall(context: Context, wifiOnly: Boolean) {
        // REPLACE drops an after-call run that is still waiting. Several calls in a row therefore
        // leave a single run, due three minutes after the latest request.
        runCatching {
            // runRequest adds the initial delay of AFTER_CALL_DELAY_MINUTES on top of the network
            // constraint. If this run then fails, it backs off exponentially like an ordinary run:
            // about 30 s, then 60 s, then 120 s, and so on.
            WorkManager.getInstance(context).enqueueUniqueWork(
                AFTER_CALL_WORK_NAME,
                ExistingWorkPolicy.REPLACE,
                runRequest(wifiOnly, delayMinutes = AFTER_CALL_DELAY_MINUTES),
            )
        }.onFailure { failure ->
            AppLogger.w(TAG, "Could not queue a panel sync after the call: ${failure.javaClass.simpleName}")
        }
    }

    /** Installs or repairs the heartbeat. */
    fun ensurePeriodic(context: Context, policy: ExistingPeriodicWorkPolicy) {
        // The caller's policy decides what happens to a heartbeat that is already installed. KEEP
        // leaves it and its schedule untouched, while REPLACE cancels it and starts a new period.
        runCatching {
            // Whatever the policy, periodicRequest always builds with wifiOnly = false. The
            // heartbeat therefore needs only a connected network.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(PERIODIC_WORK_NAME, policy, periodicRequest())
        }.onFailure { failure ->
            AppLogger.w(TAG, "Could not schedule the panel heartbeat: ${failure.javaClass.simpleName}")
        }
    }

    /** Removes queued ordinary and after-call runs; the heartbeat stays. */
    fun cancelRuns(context: Context) {
        // Unlike the enqueue methods, a failure here is dropped without a log line.
        runCatching {
            val workManager = WorkManager.getInstance(context)
            // Cancelling a name with nothing queued has no effect, so both names are cancelled
            // unconditionally.
            workManager.cancelUniqueWork(WORK_NAME)
            workManager.cancelUniqueWork(AFTER_CALL_WORK_NAME)
        }
    }

    /** Removes every panel chain, the heartbeat included. */
    fun cancelAll(context: Context) {
        // After this, nothing panel-related is scheduled until one of the enqueue methods or
        // ensurePeriodic is called again.
        runCatching {
            val workManager = WorkManager.getInstance(context)
            workManager.cancelUniqueWork(WORK_NAME)
            workManager.cancelUniqueWork(AFTER_CALL_WORK_NAME)
            workManager.cancelUniqueWork(PERIODIC_WORK_NAME)
        }
    }
}
