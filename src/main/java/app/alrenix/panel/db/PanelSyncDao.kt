/*
 * Reads and writes the sync queue in panel_sync_items. Rows are added once and updated whole, and
 * can be looked up by id or by name. The active set and the per-state counts come from the same
 * table, and the Flow queries emit again whenever it changes.
 */
package app.alrenix.panel.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

/** Dostęp do kolejki pozycji synchronizacji. */
@Dao
interface PanelSyncDao {
    /**
     * Returns the new rowid, or -1 when the clientId or the unique displayName already exists; in
     * that case the stored row stays as it was.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertIfAbsent(item: PanelSyncItem): Long

    @Update
    suspend fun update(item: PanelSyncItem)

    @Query("SELECT * FROM panel_sync_items WHERE clientId = :clientId LIMIT 1")
    suspend fun find(clientId: String): PanelSyncItem?

    @Query("SELECT * FROM panel_sync_items WHERE displayName = :displayName LIMIT 1")
    suspend fun findByName(displayName: String): PanelSyncItem?

    @Query("SELECT COUNT(*) FROM panel_sync_items WHERE state IN ('PENDING', 'UPLOADING', 'VERIFYING')")
    suspend fun activeCount(): Int

    /**
     * Uses the same three states as PanelSyncState.isActive and returns the oldest rows first.
     */
    @Query("SELECT * FROM panel_sync_items WHERE state IN ('PENDING', 'UPLOADING', 'VERIFYING') ORDER BY createdAt ASC")
    suspend fun active(): List<PanelSyncItem>

    @Query("SELECT * FROM panel_sync_items WHERE state IN ('FAILED', 'SKIPPED') ORDER BY updatedAt DESC LIMIT :limit")
    fun observeProblems(limit: Int): Flow<List<PanelSyncItem>>

    @Query("SELECT state, COUNT(*) AS count FROM panel_sync_items GROUP BY state")
    fun observeCounts(): Flow<List<PanelStateCount>>

    /**
     * Leaves attempts unchanged and returns the number of rows moved back to PENDING.
     */
    @Query("UPDATE panel_sync_items SET state = 'PENDING', lastError = NULL, updatedAt = :now WHERE state = 'FAILED'")
    suspend fun retryFailed(now: Long): Int

    @Query("DELETE FROM panel_sync_items")
    suspend fun clear()
}
