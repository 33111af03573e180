/*
 * Polls for the loopback listener, with the clock, sleep and probe injected.
 */
package app.alrenix.integrations.adb

/**
 * Waits for the loopback listener to accept a connection. Pure so the wall-clock bounds are
 * testable without sockets.
 */
object LoopbackArmWait {
    /**
     * Tries [connect] until it succeeds or [budgetMs] runs out, sleeping [intervalMs] between tries.
     * Gives up early once [isArmed] reports false after [graceMs] have passed.
     */
    fun awaitListener(
        budgetMs: Long,
        graceMs: Long,
        intervalMs: Long,
        now: () -> Long,
        sleep: (Long) -> Unit,
        isArmed: () -> Boolean,
        connect: () -> Boolean,
    ): Boolean {
        if (connect()) return true
        val start = now()
        val deadline = start + budgetMs
        while (now() < deadline) {
            // The first connect runs before start is taken, so its time is not counted in
            // budgetMs. With graceMs 2000, a listener reported unarmed at 500 ms is still polled
            // until 2000 ms have passed.
            if (!isArmed() && now() - start >= graceMs) return false
            sleep(intervalMs)
            if (connect()) return true
        }
        return false
    }
}
