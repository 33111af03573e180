/*
 * Decodes the recording name carried by a notification intent, rejecting relaunches from history
 * and empty values.
 */
package app.alrenix.ui.navigation

/**
 * Request to open one recording from a notification. The recording name travels as a
 * String intent extra under [EXTRA].
 */
object OpenRecordingRequest {
    const val EXTRA = "app.alrenix.extra.OPEN_RECORDING"

    /** Null when relaunched from history or when the name is missing or blank. */
    fun fromIntentExtra(
        name: String?,
        relaunchedFromHistory: Boolean,
    ): String? {
        if (relaunchedFromHistory) return null
        // A whitespace-only name such as " " gives null. Any other name is returned untrimmed.
        return name?.takeIf { it.isNotBlank() }
    }
}
