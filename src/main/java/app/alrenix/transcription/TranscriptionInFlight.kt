/*
 * Holds a single process-wide slot, and each claim overwrites the one before it, so a later
 * release for an overwritten name leaves the newer claim in place.
 */
package app.alrenix.transcription

/**
 * Names the dictation being transcribed at this moment, if any. Releasing only
 * clears the claim when it is for the same name.
 */
object TranscriptionInFlight {
    @Volatile
    private var current: String? = null

    val displayName: String? get() = current

    fun claim(displayName: String) {
        this.current = displayName
    }

    fun release(displayName: String) {
        if (current == displayName) current = null
    }

    fun releaseAll() {
        current = null
    }

    fun isAmong(displayNames: Collection<String>): Boolean {
        val name = current ?: return false
        return name in displayNames
    }
}
