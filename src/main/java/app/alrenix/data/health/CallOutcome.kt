/*
 * How one call ended up, as the recorder records it in SetupHealthStore.
 */
package app.alrenix.data.health

sealed interface CallOutcome {
    data object Verified : CallOutcome
    data class Failed(val reason: FailureReason) : CallOutcome
    data object NotRecorded : CallOutcome
    data object MissedNotReady : CallOutcome
}
