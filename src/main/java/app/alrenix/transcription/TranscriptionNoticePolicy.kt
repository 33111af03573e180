package app.alrenix.transcription

/**
 * Decides whether a speech-to-text job posts a progress notification.
 *
 * Runs not requested by the user always do. A user-requested run only does
 * when its estimated runtime is unknown or at least [LONG_RUN_MS].
 */
object TranscriptionNoticePolicy {
    /** Estimated runtime from which a user-requested run posts a progress notice. */
    const val LONG_RUN_MS = 8L * 60 * 1000

    /** Whether a run should post a progress notice. */
    fun showsNotification(userRequested: Boolean, estimatedMs: Long): Boolean =
        !userRequested || estimatedMs <= 0 || estimatedMs >= LONG_RUN_MS
}
