/*
 * A single process-wide list of millisecond offsets: beginCall resets it, add appends, count
 * peeks, and drain returns a copy and empties it, each under the object's lock.
 */
package app.alrenix.services.recording

/**
 * Offsets (ms) collected since the last [beginCall]. [drain] hands them over and
 * clears the list; all access is synchronized.
 */
object PendingFlags {
    private val offsetsMs = mutableListOf<Long>()

    /** Clears the offsets left over from an earlier call. */
    @Synchronized
    fun beginCall() {
        offsetsMs.clear()
    }

    @Synchronized
    fun add(offsetMs: Long) {
        offsetsMs += offsetMs
    }

    @Synchronized
    fun count(): Int = offsetsMs.size

    @Synchronized
    fun drain(): List<Long> {
        // Copying before clearing keeps the returned list unchanged by later add calls.
        val snapshot = offsetsMs.toList()
        offsetsMs.clear()
        return snapshot
    }
}
