package app.alrenix.services.recording

/**
 * An action to surface as a notification button: its icon, label and the intent
 * action it fires.
 */
internal data class NotificationAction(
    val icon: Int,
    val text: String,
    val intentAction: String,
)
