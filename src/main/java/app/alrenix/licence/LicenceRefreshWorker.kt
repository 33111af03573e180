/*
 * Runs a once-a-day background job, only when a network connection is available, that calls
 * LicenceManager.syncAndSettle and maps the returned server status to a WorkManager result.
 * schedule registers it as unique periodic work, so repeated calls leave the existing schedule
 * alone. doWork treats network, server-error and not-configured statuses as transient and asks
 * WorkManager to retry them until the attempt limit.
 */
package app.alrenix.licence

import android.content.Context

import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters

import java.util.concurrent.TimeUnit

/**
 * Daily, network-constrained sync of the licence state. Transient failures are
 * retried while the run attempt count is below [MAX_ATTEMPTS]; every other outcome
 * ends the run successfully.
 */
class LicenceRefreshWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val status = LicenceManager.syncAndSettle(applicationContext)
        return when {
            // runAttemptCount starts at 0, so with MAX_ATTEMPTS 3 a transient status is retried
            // after runs 0, 1 and 2, and a fourth run reports success whatever the status.
            status in TRANSIENT && runAttemptCount < MAX_ATTEMPTS -> Result.retry()
            else -> Result.success()
        }
    }

    companion object {
        // Unique work name of the periodic job.
        private const val WORK_NAME = "licence-refresh"
        private const val MAX_ATTEMPTS = 3

        /**
         * A missing licensing configuration is grouped with network and server errors, so it is
         * retried rather than ending the run.
         */
        private val TRANSIENT =
            setOf(ServerStatus.NETWORK, ServerStatus.SERVER_ERROR, ServerStatus.LICENSING_NOT_CONFIGURED)

        /**
         * Enqueue the daily job (network-required), keeping an already scheduled one.
         */
        fun schedule(context: Context) {
            val constraints =
                Constraints
                    .Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()
            val request =
                PeriodicWorkRequest.Builder(LicenceRefreshWorker::class.java, 1, TimeUnit.DAYS)
                    .setConstraints(constraints)
                    .build()
            // Because of KEEP, calling schedule again, for example on every launch, neither
            // replaces the pending job nor restarts its daily period.
            WorkManager
                .getInstance(context)
                .enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, request)
        }
    }
}
