/*
 * Defines one queue row, identified by clientId and unique by displayName, that moves through
 * PanelSyncState. Attempts, lastError, server ids and timestamps record its progress.
 */
package app.alrenix.panel.db

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/** Pozycja kolejki synchronizacji przechowywana w Room. */
@Entity(
    tableName = "panel_sync_items",
    indices = [
        Index("displayName", unique = true),
        Index("state"),
    ],
)
/**
 * createdAt and updatedAt have no defaults, so callers must set them. createdAt orders the active
 * queue and updatedAt orders the problem list.
 */
data class PanelSyncItem(
    @PrimaryKey val clientId: String,
    val displayName: String,
    val state: PanelSyncState = PanelSyncState.PENDING,
    val attempts: Int = 0,
    val lastError: String? = null,
    val recordingId: String? = null,
    val uploadUrl: String? = null,
    val sizeBytes: Long? = null,
    val createdAt: Long,
    val updatedAt: Long,
    val doneAt: Long? = null,
) {
    /** Nie wypisuje adresu wysyłki, podaje tylko, czy jest ustawiony. */
    override fun toString(): String =
        "PanelSyncItem(clientId=$clientId, state=$state, attempts=$attempts, recordingId=$recordingId, " +
        "hasUploadUrl=${uploadUrl != null}, sizeBytes=$sizeBytes)"
}
