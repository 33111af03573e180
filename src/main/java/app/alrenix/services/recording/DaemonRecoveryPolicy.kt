/*
 * Counts consecutive failed daemon reconnect attempts and publishes whether the streak has reached
 * the escalation threshold. Callers ask nextStep before an attempt, then report the result with
 * onAttemptFailed or onAttemptSucceeded, which update the counter and the stuckState flow
 * together. Every access to the counter holds the instance's monitor.
 */
package app.alrenix.services.recording

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Decides which recovery step a daemon reconnect attempt runs and when a failure
 * streak counts as stuck.
 *
 * The daemon is stuck once [consecutiveFailures] >= [escalateAfterFailures]; a
 * successful attempt resets the streak.
 */
class DaemonRecoveryPolicy(
    private val escalateAfterFailures: Int = DEFAULT_ESCALATE_AFTER_FAILURES,
) {
    /**
     * Read and written only inside synchronized members.
     */
    private var consecutiveFailures = 0
    private val _stuckState = MutableStateFlow(false)

    /** Mirrors [isStuck] as a collectable flow. */
    val stuckState: StateFlow<Boolean> = _stuckState.asStateFlow()

    @get:Synchronized
    val isStuck: Boolean
        get() = consecutiveFailures >= escalateAfterFailures

    /**
     * The step to run for the next reconnect attempt.
     *
     * [RecoveryStep.RESTORE_WIRELESS_DEBUGGING] when wireless debugging is off, unless
     * the loopback is armed and a debugging transport is enabled;
     * [RecoveryStep.REBUILD_CONNECTION] once the failure streak reaches
     * [escalateAfterFailures]; [RecoveryStep.CONNECT] otherwise.
     */
    @Synchronized
    fun nextStep(
        wirelessDebuggingEnabled: Boolean,
        usbDebuggingEnabled: Boolean,
        loopbackArmed: Boolean,
    ): RecoveryStep = when {
        // Because the first clause needs wireless debugging off, the inner test reduces to
        // loopbackArmed && usbDebuggingEnabled; with wireless off, USB on and the loopback armed,
        // the method falls through to the streak checks.
        !wirelessDebuggingEnabled &&
            !(loopbackArmed && (wirelessDebuggingEnabled || usbDebuggingEnabled)) ->
            RecoveryStep.RESTORE_WIRELESS_DEBUGGING

        // With the default threshold of 2, the third attempt, after two failures, gets
        // REBUILD_CONNECTION; a threshold of 0 or less gives it every time.
        consecutiveFailures >= escalateAfterFailures -> RecoveryStep.REBUILD_CONNECTION
        else -> RecoveryStep.CONNECT
    }

    @Synchronized
    fun onAttemptFailed() {
        // The cap keeps the counter from wrapping to a negative value, which would end the stuck
        // state.
        if (consecutiveFailures < Int.MAX_VALUE) consecutiveFailures++
        _stuckState.value = isStuck
    }

    @Synchronized
    fun onAttemptSucceeded() {
        consecutiveFailures = 0
        // This sets the flow straight to false, which matches isStuck once the counter is zero for
        // any threshold above 0.
        _stuckState.value = false
    }

    companion object {
        const val DEFAULT_ESCALATE_AFTER_FAILURES: Int = 2
    }
}
