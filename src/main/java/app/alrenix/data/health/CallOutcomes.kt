/*
 * Classifies a finished recording: the recorder stopping during the call comes first, then an
 * empty file, then a recording where the far side was never heard; anything else is verified.
 */
package app.alrenix.data.health

object CallOutcomes {
    fun of(fileSize: Long, daemonDied: Boolean, farHeard: Boolean): CallOutcome = when {
        daemonDied -> CallOutcome.Failed(FailureReason.DAEMON_DIED)
        fileSize == 0L -> CallOutcome.Failed(FailureReason.EMPTY_FILE)
        !farHeard -> CallOutcome.Failed(FailureReason.ONE_SIDED)
        else -> CallOutcome.Verified
    }
}
