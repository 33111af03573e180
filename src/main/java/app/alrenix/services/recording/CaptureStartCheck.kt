/*
 * Turns three status flags into a Verdict, and only NEVER_STARTED is marked reportable.
 */
package app.alrenix.services.recording

/**
 * Separates "the capture never started" from "the capture was stopped" and
 * "daemon unreachable, no verdict".
 */
object CaptureStartCheck {

    enum class Verdict(
        val isReportable: Boolean,
    ) {
        /** Recording is running. */
        STARTED(isReportable = false),

        /** Daemon reachable, not recording, no stop requested. */
        NEVER_STARTED(isReportable = true),

        /** A stop was requested. */
        STOPPED(isReportable = false),

        /** Daemon unreachable; carries no verdict. */
        UNKNOWN(isReportable = false),
    }

    /**
     * [daemonReachable] means a status query actually reached the daemon during the check.
     * Without it, a "not recording" result drives no verdict.
     */
    fun verdict(
        daemonReachable: Boolean,
        isRecording: Boolean,
        stopRequested: Boolean,
    ): Verdict = when {
        // A stop request wins even when the daemon could not be reached: stopRequested true with
        // daemonReachable false gives STOPPED.
        stopRequested -> Verdict.STOPPED
        // Reachability is checked before isRecording, so daemonReachable false with isRecording
        // true gives UNKNOWN, not STARTED.
        !daemonReachable -> Verdict.UNKNOWN
        isRecording -> Verdict.STARTED
        else -> Verdict.NEVER_STARTED
    }
}
