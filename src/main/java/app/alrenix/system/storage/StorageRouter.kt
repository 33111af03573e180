/*
 * Hands a finished recording, and its sidecar, on to the configured destinations. The recording is
 * already in the phone's recording folder; with the cloud backup on and IMMEDIATE scheduling, a copy
 * to the cloud folder is queued at once (otherwise the daily sweep picks the recording up).
 */
package app.alrenix.system.storage

import android.content.Context
import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import app.alrenix.data.AppPreferences
import app.alrenix.data.SyncScheduleMode

object StorageRouter {

    fun route(context: Context, uri: Uri, displayName: String, mimeType: String) {
        if (copiesNow(context, displayName)) DriveCopyWorker.enqueue(context, uri, displayName, displayName, mimeType)
    }

    /** Copies the sidecar [sidecarName] that lies beside [displayName] in the recording folder. */
    fun routeSidecar(context: Context, displayName: String, sidecarName: String, mimeType: String) {
        if (!copiesNow(context, displayName)) return
        val folder = AppPreferences(context).recordingFolderUri ?: return
        val sidecar = DocumentFile.fromTreeUri(context, folder)?.findFile(sidecarName) ?: return
        DriveCopyWorker.enqueue(context, sidecar.uri, displayName, sidecarName, mimeType)
    }

    private fun copiesNow(context: Context, displayName: String): Boolean {
        val prefs = AppPreferences(context)
        return DriveBackup.isConnected(prefs) && prefs.syncScheduleMode == SyncScheduleMode.IMMEDIATE &&
            CloudCopyPolicy.mayGoToCloud(displayName)
    }
}
