/*
 * Supplies the current epoch time in milliseconds as a function object that takes no arguments.
 */
package app.alrenix.panel

/**
 * Wall-clock time source for the sync engine.
 */
public object PanelSyncEngineClock : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
