/*
 * Finds every known location of one recording, deletes each, then removes same-named files from
 * the configured export and Drive folders. The results for the device copy and the Drive copy
 * decide the outcome. If both are gone, the whole catalog name is dropped. Otherwise only the
 * entries for copies that are gone are dropped, and false tells the caller that part of the delete
 * failed.
 */
package app.alrenix.data.recordings

import android.content.Context
import android.net.Uri

import androidx.documentfile.provider.DocumentFile

import app.alrenix.data.AppPreferences
import app.alrenix.utils.AppLogger

/**
 * Deletes a single recording from disk (plus the configured copies) and drops
 * its catalog entry only once the file is actually gone. A failed delete keeps
 * the catalog entry and returns false, so the delete can be tried again.
 */
internal suspend fun deleteRecordingBlock(context: Context, item: RecordingsRepository.RecordingItem): Boolean {
        val catalog = RecordingCatalog.find(context, item.displayName)
        // A catalog entry, when found, replaces the item's URIs entirely, even where its own field
        // is null.
        val localUri = if (catalog != null) catalog.localUri?.let(Uri::parse) else item.localUri
        val driveUri = if (catalog != null) catalog.driveUri?.let(Uri::parse) else item.driveUri

        val deletedOriginalUris = mutableSetOf<Uri>()
        // setOfNotNull drops nulls and duplicates, so a URI shared with item.uri is deleted once.
        setOfNotNull(item.uri, localUri, driveUri).forEach { uri ->
            runCatching {
                val file = DocumentFile.fromSingleUri(context, uri)
                // Only URIs whose delete returned true are recorded.
                if (file != null && file.delete()) deletedOriginalUris += uri
            }.onFailure { e ->
                AppLogger.w("CV:RecordingsRepo", "Failed to delete $uri: ${e.message}")
            }
        }

        val prefs = AppPreferences(context)
        // Null when no folder is configured; otherwise the result of the folder delete.
        val deletedExportInFolder = prefs.getRecordingFolderUri()?.let { treeUri ->
            RecordingsRepository.deleteFromFolder(context, treeUri, item.displayName)
        }
        val deletedCopyInDrive = prefs.getDriveFolderUri()?.let { treeUri ->
            RecordingsRepository.deleteFromFolder(context, treeUri, item.displayName)
        }

        // A copy counts as deleted if it had no URI, its own delete succeeded, or the folder
        // delete succeeded; any other copy blocks the catalog drop, whether or not its folder is
        // configured.
        val localDeleted = localUri == null || localUri in deletedOriginalUris || deletedExportInFolder == true
        val driveDeleted = driveUri == null || driveUri in deletedOriginalUris || deletedCopyInDrive == true

        // Example: the local delete failed and the export folder delete returned false, so
        // localDeleted is false and the partial path below runs.
        if (localDeleted && driveDeleted) {
            RecordingCatalog.removeName(context, item.displayName)
            return true
        }

        // A partial delete: drop the catalog entries whose copies really are
        // gone, but keep the entry for any copy still on disk, so the failed
        // delete can be retried.
        if (localDeleted && localUri != null) {
            RecordingCatalog.removeCopyByUri(context, localUri)
        }
        if (driveDeleted && driveUri != null) {
            RecordingCatalog.removeCopyByUri(context, driveUri)
        }
        // Lists only the copies that blocked the full drop, giving "device and Drive" when both
        // failed.
        val stillPresent = listOfNotNull(
            "device".takeIf { !localDeleted },
            "Drive".takeIf { !driveDeleted },
        ).joinToString(" and ")
        AppLogger.w(
            "CV:RecordingsRepo",
            "Keeping the catalog entry for ${item.displayName}: the $stillPresent copy could not be deleted, so the delete can be tried again",
        )
        return false
}
