package app.alrenix.transcription

/**
 * Decides whether a recording is too long to transcribe.
 *
 * There is no duration limit, so no recording is ever too long.
 *
 * Pure logic with no Android dependencies so it stays unit-testable.
 */
object TranscriptionLengthLimit {

    /** No longer used as a limit. */
    @Deprecated("There is no duration limit; audio is processed in chunks")
    const val MAX_MINUTES = 60

    /** Always false: there is no duration limit. */
    fun isTooLong(durationMs: Long): Boolean = isTooLong(if (durationMs < 0) null else durationMs / 1000)

    /** Always false: there is no duration limit. */
    fun isTooLong(durationSeconds: Long?): Boolean = false
}
