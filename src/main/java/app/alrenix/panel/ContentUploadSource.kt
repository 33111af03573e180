/*
 * Supplies upload bytes by opening a new stream on a content URI on each call to open, with the
 * size given up front.
 */
package app.alrenix.panel

import android.content.Context
import android.net.Uri
import java.io.FileNotFoundException
import java.io.InputStream

/** An upload source backed by a content URI, typically a SAF document. */
class ContentUploadSource(
    private val context: Context,
    private val uri: Uri,
    override val size: Long,
) : UploadSource {

    override fun open(): InputStream =
        context.contentResolver.openInputStream(uri)
            ?: throw FileNotFoundException("Recording cannot be opened")
}
