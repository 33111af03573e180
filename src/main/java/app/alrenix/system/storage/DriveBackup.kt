/*
 * Manages the cloud backup destination kept in AppPreferences. Connecting persists access to a
 * picked folder, switches storage to phone plus cloud with immediate scheduling, and enqueues a
 * network-bound copy sweep. Disconnecting reverses those settings and cancels pending work. Both
 * write preferences before calling SyncScheduler.apply. Queued copies are cancelled by a shared
 * tag and the one-off sweep by its unique name.
 */
package app.alrenix.system.storage

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import app.alrenix.data.AppPreferences
import app.alrenix.data.StorageTarget
import app.alrenix.data.SyncScheduleMode
import app.alrenix.data.recordings.ImportedRecording
import app.alrenix.data.recordings.db.RecordingEntry
import app.alrenix.system.health.SilentFailureNotifier
import app.alrenix.system.takePersistableFolderPermission
import app.alrenix.utils.AppLogger

/**
 * Connects and disconnects a cloud folder as a backup destination for recordings and
 * reports how many recordings have a copy there.
 */
object DriveBackup {

    private const val TAG = "CV:DriveBackup"

    /** Unique work name of the one-off copy sweep. */
    const val COPY_NOW_WORK = "vx_drive_copy_now"

    /** Store page of the Google Drive app. */
    const val DRIVE_APP_URL = "https://play.google.com/store/apps/details?id=com.google.android.apps.docs"

    /** Result of validating a folder the user picked: a cloud folder or not. */
    enum class Pick { OK, NOT_CLOUD }

    fun check(picked: Uri): Pick =
        if (SafHelper.isCloudFolder(picked)) Pick.OK else Pick.NOT_CLOUD

    /**
     * Needs both a non-LOCAL target and a stored folder, so a leftover folder URI with target
     * LOCAL still reads as disconnected.
     */
    fun isConnected(prefs: AppPreferences): Boolean =
        prefs.storageTarget != StorageTarget.LOCAL && prefs.driveFolderUri != null

    /**
     * Set [folder] as the cloud destination (BOTH — phone plus cloud), persist URI
     * permission, schedule copies immediately and start the first sweep.
     *
     * A previous, different cloud folder has its permission released and its queued
     * copies cancelled.
     */
    fun connect(context: Context, folder: Uri) {
        val prefs = AppPreferences(context)
        // The grant is taken before preferences point at the folder, so the stored folder already
        // has persisted access.
        takePersistableFolderPermission(context, folder)
        val previous = prefs.driveFolderUri
        // Reconnecting the same folder keeps its grant; only a different earlier folder is
        // released.
        if (previous != null && previous != folder) {
            release(context, previous)
        }
        prefs.driveFolderUri = folder
        prefs.storageTarget = StorageTarget.BOTH
        prefs.syncScheduleMode = SyncScheduleMode.IMMEDIATE
        // Runs after the preferences are written so the scheduler reads the new target and
        // IMMEDIATE mode.
        SyncScheduler.apply(context)
        // On a first connect or a folder change, copies queued for the old destination are
        // dropped; a same-folder reconnect keeps them.
        if (previous != folder) cancelQueuedCopies(context)
        copyNow(context)
        AppLogger.i(TAG, "Drive backup connected")
    }

    /** Run a cloud-copy sweep now, replacing any pending one, once a network is available. */
    fun copyNow(context: Context) {
        val request = OneTimeWorkRequest.Builder(SyncSweepWorker::class.java)
            .setConstraints(
                Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build(),
            )
            .build()
        // REPLACE cancels any existing sweep under this name, so repeated calls leave a single
        // pending sweep.
        WorkManager.getInstance(context).enqueueUniqueWork(
            COPY_NOW_WORK,
            ExistingWorkPolicy.REPLACE,
            request,
        )
    }

    /**
     * Drop cloud backup: release the folder, store locally only, cancel the copy-now sweep
     * and every queued copy, and clear any standing sync-stalled alert.
     */
    fun disconnect(context: Context) {
        val prefs = AppPreferences(context)
        // Released before the URI is cleared, since afterwards the old folder could no longer be
        // found.
        prefs.driveFolderUri?.let { release(context, it) }
        prefs.storageTarget = StorageTarget.LOCAL
        prefs.driveFolderUri = null
        SyncScheduler.apply(context)
        WorkManager.getInstance(context).cancelUniqueWork(COPY_NOW_WORK)
        cancelQueuedCopies(context)
        SilentFailureNotifier.clearSyncStalled(context)
        AppLogger.i(TAG, "Drive backup disconnected")
    }

    /** Cancel every queued cloud-copy job by its tag. */
    private fun cancelQueuedCopies(context: Context) {
        // Cancels by tag, so every job carrying it goes regardless of its unique name.
        WorkManager.getInstance(context).cancelAllWorkByTag(DriveCopyWorker.WORK_TAG)
    }

    /**
     * Mirror status as (mirrored, total). Imported recordings are left out; of the rest, a
     * recording counts toward the total if it is still on the phone or has a copy in
     * [driveFolder], and toward mirrored if it has a copy in [driveFolder].
     */
    fun count(entries: List<RecordingEntry>, driveFolder: Uri? = null): Pair<Int, Int> {
        val folder = driveFolder?.toString()
        fun mirrored(e: RecordingEntry) = CloudCopyPolicy.isInFolder(e.driveUri, folder)
        val worth = entries.filter { !ImportedRecording.isImported(it.displayName) }
        // A recording neither on the phone nor copied to this folder leaves both counts. For
        // example, A (local, mirrored), B (local only), C (gone, not mirrored) and D (imported)
        // give (1, 2).
        val counted = worth.filter { it.localUri != null || mirrored(it) }
        return counted.count { mirrored(it) } to counted.size
    }

    /** Release the persistable grant unless the recording folder still uses it. */
    private fun release(context: Context, folder: Uri) {
        // The recording folder may be the same URI, and releasing here would revoke its access
        // too.
        if (folder == AppPreferences(context).recordingFolderUri) return
        // A failing release, such as when no grant is held, is swallowed so connect and disconnect
        // carry on.
        runCatching {
            context.contentResolver.releasePersistableUriPermission(
                folder,
                Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION,
            )
        }
    }
}
