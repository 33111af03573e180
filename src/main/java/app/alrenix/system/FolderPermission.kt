/*
 * Keeps read and write access to a picked folder across restarts. Callers use it both as a plain
 * function and as a Context extension; the two share one JVM signature, hence the JvmName.
 */
package app.alrenix.system

import android.content.Context
import android.content.Intent
import android.net.Uri

fun takePersistableFolderPermission(context: Context, uri: Uri) {
    context.contentResolver.takePersistableUriPermission(
        uri,
        Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION,
    )
}

@JvmName("takePersistableFolderPermissionOf")
fun Context.takePersistableFolderPermission(uri: Uri) = takePersistableFolderPermission(this, uri)
