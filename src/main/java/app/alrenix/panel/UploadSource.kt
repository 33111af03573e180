/*
 * The body of an upload: a known size, plus open() for a new stream on each read.
 */
package app.alrenix.panel

import java.io.FileNotFoundException
import java.io.InputStream

/** The body of an upload, readable more than once. */
interface UploadSource {
    val size: Long

    /** Opens a stream over the body. */
    @Throws(FileNotFoundException::class)
    fun open(): InputStream
}
