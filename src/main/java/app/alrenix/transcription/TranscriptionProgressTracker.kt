/*
 * Holds the state of the single recording now running and feeds its elapsed time, estimate and
 * last shown value into TranscriptionProgress.display. startRecording must be called first;
 * percent returns 0 until then.
 */
package app.alrenix.transcription

/**
 * Per-recording bookkeeping for display progress: each recording starts its
 * own wall-clock crawl when it begins running, so time spent queued behind
 * other recordings does not count toward its own progress.
 */
class TranscriptionProgressTracker {
    private var current: String? = null
    private var startedAtMs = 0L
    private var estimatedMs = 0L
    private var shown = 0

    /**
     * Registers the recording as the one now running. Re-reporting the same
     * recording keeps its clock and bar.
     */
    fun startRecording(displayName: String, estimatedMs: Long, nowMs: Long) {
        if (current == displayName) return
        current = displayName
        startedAtMs = nowMs
        this.estimatedMs = estimatedMs
        // Resets the floor so the previous recording's value does not carry into this one.
        shown = 0
    }

    /** Folds the provider's own report into the current recording's display percent. */
    fun percent(reportedPercent: Int, nowMs: Long): Int {
        if (current == null) return 0
        shown = TranscriptionProgress.display(
            reportedPercent = reportedPercent,
            elapsedMs = nowMs - startedAtMs,
            estimatedMs = estimatedMs,
            previous = shown,
        )
        // Kept so the next call uses it as the monotonic floor.
        return shown
    }
}
