/*
 * Storage Access Framework helpers for the recording and cloud folders: whether a picked tree
 * belongs to a cloud provider, whether a folder is still there and writable, its name, a file's
 * size, and a logged delete.
 */
package app.alrenix.system.storage

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import androidx.documentfile.provider.DocumentFile
import app.alrenix.utils.AppLogger

object SafHelper {
    private const val TAG = "CV:Saf"

    /** Document providers whose folders live in the cloud (Google Drive). */
    private val CLOUD_AUTHORITIES = setOf("com.google.android.apps.docs.storage", "com.google.android.apps.docs.storage.legacy")

    fun isCloudFolder(uri: Uri): Boolean = uri.authority in CLOUD_AUTHORITIES

    /** A stored folder is usable while it exists as a directory that can be written to. */
    fun isFolderValid(context: Context, uri: Uri?): Boolean = uri != null && runCatching {
        val folder = DocumentFile.fromTreeUri(context, uri)
        folder != null && folder.isDirectory && folder.canWrite()
    }.getOrDefault(false)

    fun getFolderDisplayNameOrNull(context: Context, uri: Uri?): String? =
        uri?.let { DocumentFile.fromTreeUri(context, it)?.name }

    /** The file's size in bytes, or -1 when the provider cannot tell. */
    fun fileSize(context: Context, uri: Uri): Long = runCatching {
        context.contentResolver.query(uri, arrayOf(OpenableColumns.SIZE), null, null, null)?.use {
            if (it.moveToFirst() && !it.isNull(0)) it.getLong(0) else null
        }
    }.getOrNull() ?: -1L

    fun deleteDocument(file: DocumentFile?, description: String) {
        val deleted = runCatching { file?.delete() == true }.getOrDefault(false)
        if (!deleted) AppLogger.w(TAG, "Could not delete $description")
    }
}
