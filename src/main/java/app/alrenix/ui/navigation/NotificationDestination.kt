/*
 * Encodes notification targets as string keys for intent extras and decodes them again. Decoding
 * never fails: anything unusable collapses to None, which HomeSection.forNotification treats as
 * "open no section".
 */
package app.alrenix.ui.navigation

/**
 * Where a notification sends the user. The destination travels as its [key] in a String
 * intent extra under [EXTRA]; [requestCode] identifies the notification's pending intent.
 */
enum class NotificationDestination(
    val key: String,
    val requestCode: Int,
) {
    /**
     * Every entry has its own request code, so each notification's pending intent stays distinct.
     */
    None("none", 0),
    Status("status", 5001),
    Update("update", 5002),
    Pairing("pairing", 5003),
    Debug("debug", 5004),
    Transcript("transcript", 5005),
    TranscriptFailed("transcript_failed", 5006),
    Licence("licence", 5007);

    companion object {
        /** Intent extra key. */
        const val EXTRA = "app.alrenix.extra.DESTINATION"

        /**
         * Resolves the destination from the intent extra. A launch relaunched from history
         * yields [None], as does a missing or unknown key.
         */
        fun fromIntentExtra(
            key: String?,
            relaunchedFromHistory: Boolean,
        ): NotificationDestination {
            // This is checked before the key, so even a valid stale extra is ignored.
            if (relaunchedFromHistory) return None
            // Lookup is by exact key text, so renaming a key makes intents already carrying the
            // old key resolve to None.
            return entries.firstOrNull { it.key == key } ?: None
        }
    }
}
