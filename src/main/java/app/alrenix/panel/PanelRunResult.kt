/*
 * How one sync pass ended. PanelSyncWorker turns it into a WorkManager result or a follow-up run.
 */
package app.alrenix.panel

enum class PanelRunResult {
    /** The queue was worked through; rows that failed wait for the next pass. */
    DONE,

    /** Sending is switched off; only the status and the heartbeat were sent. */
    DISABLED,

    /** No device token on this phone. */
    NOT_PAIRED,

    /** The panel ended the pairing; it was cleared here too. */
    REVOKED,

    /** The panel takes no uploads until its storage or uploads are switched on. */
    BLOCKED,

    /** The panel refused the pass for a reason a retry won't change. */
    FAILED,

    /** The panel or the network failed for now. */
    RETRY_LATER,

    /** A phone call is live. */
    PAUSED_FOR_CALL,

    /** Wi-Fi only is asked for and the network is metered. */
    WAITING_FOR_WIFI,
}
