/*
 * Test helper: recordings in the catalog whose copies a small content provider serves from the
 * test's files folder, as content://panel.test/<name>, with the columns DocumentFile reads.
 */
package app.alrenix.panel

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract.Document
import app.alrenix.data.recordings.RecordingCatalog
import java.io.File
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric

/** A finished recording of [size] bytes in the catalog; returns its bytes. */
fun testRecording(context: Context, name: String, size: Int): ByteArray {
    // The generator is seeded with the size, so the same size always gives the same bytes.
    val bytes = Random(size).nextBytes(size)
    // The copy is named after the recording, which is where the provider's file() looks for it.
    File(context.filesDir, name).writeBytes(bytes)
    // Registers the provider under panel.test so the content URIs below resolve to it.
    Robolectric.buildContentProvider(TestRecordings::class.java).create("panel.test")
    runBlocking { RecordingCatalog.recordLocal(context, name, Uri.parse("content://panel.test/$name"), size.toLong(), 1L) }
    return bytes
}

class TestRecordings : ContentProvider() {
    /**
     * The last path segment is taken as the file name inside filesDir.
     */
    private fun file(uri: Uri) = File(context!!.filesDir, uri.lastPathSegment!!)
    override fun onCreate() = true
    /**
     * A row comes back only when the file exists, so a missing file gives an empty cursor. Each
     * requested column is filled with the size, the type, or the file name for any other column; a
     * null projection fails at the !!.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
        MatrixCursor(projection).apply {
            val file = file(uri)
            if (file.exists()) addRow(
                projection!!.map {
                    when (it) {
                        Document.COLUMN_SIZE -> file.length()
                        Document.COLUMN_MIME_TYPE -> "audio/mp4"
                        else -> file.name
                    }
                },
            )
        }
    /**
     * Whatever mode is asked for, the file opens read-only.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY)
    override fun getType(uri: Uri) = "audio/mp4"
    /**
     * Inserts, deletes and updates change nothing.
     */
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}
