/*
 * Keeps the scheduled cloud-copy sweep in step with the storage settings: with LOCAL storage no
 * sweep stays scheduled; with a cloud folder the sweep runs daily once the phone is online, and
 * with IMMEDIATE scheduling each finished recording is also copied at once (StorageRouter).
 */
package app.alrenix.system.storage

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import app.alrenix.data.AppPreferences
import app.alrenix.data.StorageTarget
import java.util.concurrent.TimeUnit

object SyncScheduler {
    /** Unique work name of the periodic copy sweep. */
    const val SWEEP_WORK = "cv_drive_sweep"

    fun apply(context: Context) {
        val work = WorkManager.getInstance(context)
        if (AppPreferences(context).storageTarget == StorageTarget.LOCAL) {
            work.cancelUniqueWork(SWEEP_WORK)
            return
        }
        val request = PeriodicWorkRequest.Builder(SyncSweepWorker::class.java, 1, TimeUnit.DAYS)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
        work.enqueueUniquePeriodicWork(SWEEP_WORK, ExistingPeriodicWorkPolicy.KEEP, request)
    }
}
