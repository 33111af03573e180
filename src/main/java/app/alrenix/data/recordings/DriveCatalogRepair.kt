/*
 * Tells catalog references to cloud copies that no longer belong to the chosen cloud folder, such
 * as copies made into an earlier folder.
 */
package app.alrenix.data.recordings

import android.net.Uri
import android.provider.DocumentsContract

object DriveCatalogRepair {
    /** True unless [driveUri] is a document under the tree [folderUri] (same provider, same tree). */
    fun isStaleReference(driveUri: String, folderUri: String): Boolean = runCatching {
        val copy = Uri.parse(driveUri)
        val folder = Uri.parse(folderUri)
        copy.authority != folder.authority ||
            DocumentsContract.getTreeDocumentId(copy) != DocumentsContract.getTreeDocumentId(folder)
    }.getOrDefault(true)
}
