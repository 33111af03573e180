/*
 * Describes a model file the app can fetch: where from, under which name, and the size and
 * SHA-256 it must have.
 */
package app.alrenix.transcription.model

/** A model file that is downloaded into the app's models folder. */
interface DownloadableModel {
    val id: String
    val fileName: String
    val url: String
    val sha256: String
    val sizeBytes: Long
}
