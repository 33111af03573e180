package app.alrenix.transcription

/**
 * A timed slice of a transcription, in milliseconds from the start of the
 * recording. [parts], when present, breaks the segment into sub-part timestamps.
 */
data class TranscriptSegment(
    val startMs: Long,
    val endMs: Long,
    val text: String,
    val parts: List<TranscriptSegment> = emptyList(),
)
