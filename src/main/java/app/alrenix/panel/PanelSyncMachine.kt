/*
 * Maps a sync row and an event to an updated copy of that row, so callers must persist the
 * returned value. Terminal rows pass through unchanged, and FAILED accepts only Retry. Other
 * events check the current state before fields are copied. AlreadyReady, Skip, Failed and Blocked
 * are accepted from any state that is neither terminal nor FAILED.
 */
package app.alrenix.panel

import app.alrenix.panel.db.PanelSyncItem
import app.alrenix.panel.db.PanelSyncState

/**
 * The lifecycle state machine. On any illegal transition we throw: the
 * panel never silently overwrites a state it does not recognise.
 */
public object PanelSyncMachine {

    /** After this many automated attempts a job stops retrying. */
    public const val MAX_ATTEMPTS: Int = 10

    /**
     * Apply [event] to [item] at instant [now] and return the updated row.
     * Throws [IllegalStateException] for an illegal (state, event) pair.
     */
    public fun apply(item: PanelSyncItem, event: SyncEvent, now: Long): PanelSyncItem {
        val st = item.state

        // A terminal row is left untouched.
        if (st == PanelSyncState.DONE || st == PanelSyncState.SKIPPED) return item

        // Only a manual retry leaves FAILED; it restarts the row as PENDING.
        if (st == PanelSyncState.FAILED) {
            if (event !is SyncEvent.Retry) illegal(item, event)
            // Attempts are reset to zero, so the retried row gets a full MAX_ATTEMPTS budget
            // again.
            return item.copy(
                state = PanelSyncState.PENDING, attempts = 0, lastError = null, updatedAt = now,
            )
        }

        // From here on, the state is neither terminal nor FAILED.
        return when (event) {
            is SyncEvent.SessionCreated -> {
                if (st != PanelSyncState.PENDING) illegal(item, event)
                item.copy(
                    state = PanelSyncState.UPLOADING,
                    recordingId = event.recordingId,
                    uploadUrl = event.uploadUrl,
                    sizeBytes = event.sizeBytes,
                    updatedAt = now,
                )
            }

            is SyncEvent.AlreadyReady ->
                item.copy(
                    state = PanelSyncState.DONE, lastError = null,
                    recordingId = event.recordingId, uploadUrl = null,
                    updatedAt = now, doneAt = now,
                )

            SyncEvent.UploadFinished -> {
                if (st != PanelSyncState.UPLOADING) illegal(item, event)
                item.copy(state = PanelSyncState.VERIFYING, updatedAt = now)
            }

            // doneAt is set only here and in AlreadyReady.
            SyncEvent.Verified ->
                if (st != PanelSyncState.VERIFYING) illegal(item, event)
                else item.copy(
                    state = PanelSyncState.DONE, lastError = null, uploadUrl = null,
                    updatedAt = now, doneAt = now,
                )

            // A short upload found during verification sends the row back to UPLOADING and keeps
            // its uploadUrl.
            SyncEvent.UploadIncomplete -> {
                if (st != PanelSyncState.VERIFYING) illegal(item, event)
                item.copy(state = PanelSyncState.UPLOADING, updatedAt = now)
            }

            // Because uploadUrl is cleared here, the next SessionCreated from PENDING must supply
            // a new one.
            SyncEvent.SessionExpired -> {
                if (st != PanelSyncState.UPLOADING) illegal(item, event)
                item.copy(state = PanelSyncState.PENDING, uploadUrl = null, updatedAt = now)
            }

            is SyncEvent.Skip ->
                item.copy(
                    state = PanelSyncState.SKIPPED, lastError = event.reason,
                    uploadUrl = null, updatedAt = now,
                )

            is SyncEvent.Failed -> {
                // Example: a row with 9 attempts moves to 10, which reaches MAX_ATTEMPTS and
                // becomes FAILED. A row with 3 attempts moves to 4 and keeps its current state.
                val attempts = item.attempts + 1
                val next = if (attempts >= MAX_ATTEMPTS) PanelSyncState.FAILED else st
                item.copy(state = next, attempts = attempts, lastError = event.reason, updatedAt = now)
            }

            is SyncEvent.Blocked -> item.copy(lastError = event.reason, updatedAt = now)
            SyncEvent.Retry -> item // no effect outside FAILED
        }
    }

    /** Whether [state] counts as active. */
    public fun isActive(state: PanelSyncState): Boolean = state.isActive

    /**
     * Returns Nothing, so a call to it type-checks as the value of any when or if branch it sits
     * in.
     */
    private fun illegal(item: PanelSyncItem, event: SyncEvent): Nothing =
        throw IllegalStateException("Panel sync: $event is not allowed in state ${item.state}")
}
