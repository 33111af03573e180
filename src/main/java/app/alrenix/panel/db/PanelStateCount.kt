package app.alrenix.panel.db

/** Liczba pozycji w danym stanie synchronizacji. */
data class PanelStateCount(
    val state: PanelSyncState,
    val count: Int,
)
