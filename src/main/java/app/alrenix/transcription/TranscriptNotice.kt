/*
 * Computes the next notice state from the one last posted and keeps no state of its own, so
 * callers must pass back exactly what they posted, or null once it is dismissed.
 */
package app.alrenix.transcription

/**
 * Follows ONE dictation through its transcription, then coalesces the rest.
 *
 * The first dictation to end is named on the notice; every later one while the
 * notice is showing only raises the count.
 */
object TranscriptNotice {
    /** How a dictation ended. */
    enum class Outcome { Stored, StoredAndAudioDeleted, Failed }

    data class Shade(
        val count: Int,
        /** Null once the notice covers more than one dictation. */
        val displayName: String?,
        val audioDeleted: Boolean,
    )

    /**
     * @param previous the notice as last posted, or null when none is showing.
     * @param displayName the dictation that just ended.
     * @param audioDeleted that dictation's clip was just deleted.
     */
    fun after(
        previous: Shade?,
        displayName: String,
        audioDeleted: Boolean = false,
    ): Shade {
        if (previous == null) return Shade(1, displayName, audioDeleted)
        /**
         * For example, a previous count of 2 gives count 3 with no name, and audioDeleted is false
         * even when this clip was deleted.
         */
        return Shade(previous.count + 1, null, false)
    }
}
