package app.alrenix.data.recordings

/**
 * What a recording's file name tells about the call: when it started, the number, the contact
 * and the calling app, and the start as a readable date. Parts the name lacks are null.
 */
data class RecordingMetadata(
    val startedAtMillis: Long? = null,
    val number: String? = null,
    val contactName: String? = null,
    val voipApp: String? = null,
    val displayDate: String? = null,
)
