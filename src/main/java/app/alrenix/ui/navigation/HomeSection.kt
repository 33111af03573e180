/*
 * Maps the resolved screen plus either a stored section key or a notification destination to the
 * Home section to open. Both functions return null unless the screen is Home, so callers can treat
 * null as "no section to apply".
 */
package app.alrenix.ui.navigation

/**
 * The top-level sections inside [AppScreen.Home].
 */
enum class HomeSection(val key: String) {
    Hub("hub"),

    Recordings("recordings"),

    Transcripts("transcripts"),

    Summaries("summaries");

    companion object {
        /**
         * The section Home should open with. Null off the Home screen itself. A stored key
         * with no matching section falls back to [Hub].
         */
        fun opening(resolvedScreen: AppScreen, storedKey: String?): HomeSection? {
            if (resolvedScreen != AppScreen.Home) return null
            // A null or unknown key matches no entry because every key is non-null, so it falls
            // back to Hub. For example, "summaries" gives Summaries and "archive" gives Hub.
            return entries.firstOrNull { it.key == storedKey } ?: Hub
        }

        /**
         * The section a notification destination should open. Null off the Home screen
         * and for [NotificationDestination.None]. Transcript destinations open
         * [Transcripts]; every other destination lands on [Hub].
         */
        fun forNotification(
            resolvedScreen: AppScreen,
            destination: NotificationDestination,
        ): HomeSection? {
            if (resolvedScreen != AppScreen.Home) return null
            // This when has no else branch, so adding a NotificationDestination entry stops
            // compiling until that entry is mapped here.
            return when (destination) {
                NotificationDestination.None -> null
                NotificationDestination.Transcript,
                NotificationDestination.TranscriptFailed -> Transcripts
                NotificationDestination.Status,
                NotificationDestination.Update,
                NotificationDestination.Pairing,
                NotificationDestination.Debug,
                NotificationDestination.Licence -> Hub
            }
        }
    }
}
