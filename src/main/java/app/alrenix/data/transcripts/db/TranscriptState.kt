/*
 * Lists the stages of a recording's transcript; only a DONE transcript is read for a summary.
 */
package app.alrenix.data.transcripts.db

/** Where a recording's transcription stands. */
enum class TranscriptState {
    PENDING,
    DONE,
    FAILED,
}
