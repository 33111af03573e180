/*
 * Tries one file delete and touches the catalog only on success, so a file that stays on disk
 * keeps its entry.
 */
package app.alrenix.data.recordings

import android.content.Context
import android.net.Uri

import androidx.documentfile.provider.DocumentFile

import app.alrenix.utils.AppLogger

/**
 * Deletes a recording file from disk and drops its catalog entry only once
 * the file is actually gone. A failed delete keeps the catalog entry so the
 * next sweep can retry.
 */
internal suspend fun deleteFileBlock(context: Context, uri: Uri): Boolean {
    val deleted = runCatching {
        // A null DocumentFile, a delete that returns false and a thrown exception all end as
        // false, and only the exception is logged here.
        DocumentFile.fromSingleUri(context, uri)?.delete() == true
    }.onFailure { e ->
        AppLogger.w("CV:RecordingsRepo", "Failed to delete file $uri: ${e.message}")
    }.getOrDefault(false)
    if (deleted) {
        RecordingCatalog.removeCopyByUri(context, uri)
    } else {
        AppLogger.w(
            "CV:RecordingsRepo",
            "Keeping the catalog entry for $uri so the next sweep can retry the delete",
        )
    }
    return deleted
}
