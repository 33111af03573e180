package app.alrenix.panel

/**
 * Default callback for the sync engine that does nothing.
 */
public val PanelSyncEngineNoop: suspend (String) -> Unit = { }
