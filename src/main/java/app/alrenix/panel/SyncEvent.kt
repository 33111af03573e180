/*
 * Outcomes of one recording's sync step: a session created or already ready, upload finished,
 * verified or incomplete, or a blocked, failed, skipped, expired-session or retry result. Being
 * sealed, these events can be matched exhaustively with when.
 */
package app.alrenix.panel

sealed interface SyncEvent {
    data class SessionCreated(val recordingId: String, val uploadUrl: String, val sizeBytes: Long) : SyncEvent {
        // The upload URL is left out so it does not end up in logs.
        override fun toString(): String = "SessionCreated(recordingId=$recordingId, sizeBytes=$sizeBytes)"
    }

    data class AlreadyReady(val recordingId: String) : SyncEvent
    data object UploadFinished : SyncEvent
    data object Verified : SyncEvent
    data object UploadIncomplete : SyncEvent

    data class Blocked(val reason: String) : SyncEvent

    data class Failed(val reason: String) : SyncEvent

    data class Skip(val reason: String) : SyncEvent

    data object SessionExpired : SyncEvent

    data object Retry : SyncEvent
}
