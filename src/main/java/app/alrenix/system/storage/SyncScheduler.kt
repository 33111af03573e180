/*
 * Keeps the scheduled cloud-copy sweep in step with the storage settings. This holds what the
 * first-run and local-storage cases reach: with LOCAL storage no sweep stays scheduled. The cloud
 * schedules come with the Drive backup work.
 */
package app.alrenix.system.storage

import android.content.Context
import androidx.work.WorkManager
import app.alrenix.data.AppPreferences
import app.alrenix.data.StorageTarget

object SyncScheduler {
    /** Unique work name of the periodic copy sweep. */
    const val SWEEP_WORK = "cv_drive_sweep"

    fun apply(context: Context) {
        if (AppPreferences(context).storageTarget == StorageTarget.LOCAL) {
            WorkManager.getInstance(context).cancelUniqueWork(SWEEP_WORK)
        }
    }
}
