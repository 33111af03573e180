package app.alrenix.panel

/** A recording file together with the details known about it. */
class RecordingFile(
    val source: UploadSource,
    val mimeType: String,
    val durationSec: Long?,
    val contactName: String?,
)
