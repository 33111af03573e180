/*
 * Decodes a transcript name from an intent extra, with the same rules as OpenRecordingRequest.
 */
package app.alrenix.ui.navigation

object OpenTranscriptRequest {
    const val EXTRA = "app.alrenix.extra.OPEN_TRANSCRIPT"

    fun fromIntentExtra(
        name: String?,
        relaunchedFromHistory: Boolean,
    ): String? {
        if (relaunchedFromHistory) return null
        return name?.takeIf { it.isNotBlank() }
    }
}
