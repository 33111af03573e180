/*
 * Whether an app-call recording should wait for the call to be answered. The daemon's answer: 1
 * answered, 0 a call notification that is still ringing, -1 the app's notification never shows a
 * timer, null no answer (an older daemon), anything else no call notification.
 */
package app.alrenix.services.recording

object VoipAnswerHold {
    enum class Decision { HOLD, RELEASE }

    /** The longest a recording waits for an answer. */
    const val MAX_HOLD_MS = 120_000L

    /** How long a missing call notification is waited for before the hold is given up. */
    const val NO_NOTIFICATION_GRACE_MS = 5_000L

    fun decide(answer: Int?, heldMillis: Long, warmedUp: Boolean): Decision = when {
        answer == 1 || answer == null || answer == -1 -> Decision.RELEASE
        heldMillis >= MAX_HOLD_MS -> Decision.RELEASE
        answer == 0 -> Decision.HOLD
        // No call notification: a ringing one seen before may come back; else wait a grace period.
        warmedUp -> Decision.HOLD
        heldMillis >= NO_NOTIFICATION_GRACE_MS -> Decision.RELEASE
        else -> Decision.HOLD
    }
}
