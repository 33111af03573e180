/*
 * A singleton function object that fits wherever a () -> Long clock is expected.
 */
package app.alrenix.panel

/** The default clock of pairing: the current wall-clock time in milliseconds. */
private object PanelSyncNowMillis : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
