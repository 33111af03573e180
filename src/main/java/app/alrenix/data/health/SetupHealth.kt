/*
 * Whether a real call has proven the recording setup works: the Diagnostics "Last call" row.
 */
package app.alrenix.data.health

sealed interface SetupHealth {
    /** The last call was recorded with both sides, at [atMillis]. */
    data class Verified(val atMillis: Long) : SetupHealth

    /** No call has been recorded since the app was set up. */
    data object Unverified : SetupHealth

    /** The capture settings changed after the last call; a new call has to prove them. */
    data object StaleAfterChange : SetupHealth

    /** A call at [atMillis] left no recording. */
    data class CallNotRecorded(val atMillis: Long) : SetupHealth

    /** A call at [atMillis] came while the recorder was not ready. */
    data class CallMissedNotReady(val atMillis: Long) : SetupHealth

    /** The last call was recorded, but badly. */
    data class LastCallFailed(val reason: FailureReason) : SetupHealth
}
