/*
 * Lists the queue states; isActive is true for the three that are still being processed.
 */
package app.alrenix.panel.db

/** Stany pozycji w kolejce synchronizacji. */
enum class PanelSyncState {
    PENDING,
    UPLOADING,
    VERIFYING,
    DONE,
    SKIPPED,
    FAILED;

    val isActive: Boolean get() = this == PENDING || this == UPLOADING || this == VERIFYING
}
