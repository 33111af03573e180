/*
 * Counts Drive backups in the folder by passing every catalogued recording to DriveBackup.count
 * and returning its pair unchanged.
 */
package app.alrenix.ui.vox

import android.content.Context
import android.net.Uri

import app.alrenix.data.recordings.RecordingCatalog
import app.alrenix.system.storage.DriveBackup

internal suspend fun countDriveBackups(context: Context, folder: Uri): Pair<Int, Int> =
    DriveBackup.count(RecordingCatalog.all(context), folder)
