/*
 * Pins the decision tables of the ADB connection and readiness policies by feeding them fixed
 * inputs and checking each outcome. The loopback wait runs on a fake clock whose sleep advances
 * time, so its timing is exact and instant. The shell test feeds canned streams to
 * SetupShellCommand.run, including one that blocks until its channel is closed.
 */
package app.alrenix.adb

import app.alrenix.integrations.adb.AdbdState
import app.alrenix.integrations.adb.LoopbackArmWait
import app.alrenix.integrations.adb.LoopbackBorrowPolicy
import app.alrenix.integrations.adb.MdnsServiceVerdict
import app.alrenix.integrations.adb.SetupShellCommand
import app.alrenix.integrations.adb.ShellGrantGate
import app.alrenix.integrations.adb.UsbDebuggingOff
import app.alrenix.integrations.adb.UsbDebuggingOffGuard
import app.alrenix.integrations.adb.UsbDebuggingPolicy
import app.alrenix.integrations.adb.UsbDebuggingState
import app.alrenix.integrations.adb.WifiState
import app.alrenix.services.recording.DaemonRecoveryPolicy
import app.alrenix.services.recording.ReadinessNotice
import app.alrenix.services.recording.RecoveryStep
import java.io.InputStream
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ConnectionPoliciesTest {
    @Test
    fun usbAndWifiRules() {
        // A true first argument gives ON even with the daemon stopped; with it false, RUNNING
        // gives ON unless the third argument is true (then UNKNOWN), STOPPED gives OFF, and an
        // UNKNOWN daemon gives UNKNOWN.
        assertEquals(UsbDebuggingState.ON, UsbDebuggingPolicy.of(true, AdbdState.STOPPED, true))
        assertEquals(UsbDebuggingState.ON, UsbDebuggingPolicy.of(false, AdbdState.RUNNING, false))
        assertEquals(UsbDebuggingState.UNKNOWN, UsbDebuggingPolicy.of(false, AdbdState.RUNNING, true))
        assertEquals(UsbDebuggingState.OFF, UsbDebuggingPolicy.of(false, AdbdState.STOPPED, false))
        assertEquals(UsbDebuggingState.UNKNOWN, UsbDebuggingPolicy.of(false, AdbdState.UNKNOWN, false))

        // A true first argument proceeds; false then true warns, with WARN_NO_WAY_IN without Wi-Fi
        // and WARN_LOSES_OFFLINE with it; false, false proceeds even when Wi-Fi is unknown.
        assertEquals(UsbDebuggingOff.PROCEED, UsbDebuggingOffGuard.decide(true, true, WifiState.NOT_CONNECTED))
        assertEquals(UsbDebuggingOff.WARN_NO_WAY_IN, UsbDebuggingOffGuard.decide(false, true, WifiState.NOT_CONNECTED))
        assertEquals(UsbDebuggingOff.WARN_LOSES_OFFLINE, UsbDebuggingOffGuard.decide(false, true, WifiState.CONNECTED))
        assertEquals(UsbDebuggingOff.PROCEED, UsbDebuggingOffGuard.decide(false, false, WifiState.UNKNOWN))

        // Each case overrides only what it tests: the defaults have usb ON, wd true and Wi-Fi
        // CONNECTED, with all other flags false, and the ninth argument of ReadinessNotice.of
        // stays false throughout.
        fun notice(
            ready: Boolean = false, stuck: Boolean = false, usb: UsbDebuggingState = UsbDebuggingState.ON,
            wd: Boolean = true, wifi: WifiState = WifiState.CONNECTED, armed: Boolean = false, grant: Boolean = false,
            offByUser: Boolean = false, offline: Boolean = false, lost: Boolean = false,
        ) = ReadinessNotice.of(ready, stuck, usb, wd, wifi, armed, grant, offByUser, false, offline, lost)
        // Ready and offline give READY while usb is ON, but READY_OFFLINE_PAUSED once usb is OFF.
        assertEquals(ReadinessNotice.READY_OFFLINE_PAUSED, notice(ready = true, usb = UsbDebuggingState.OFF, offline = true))
        assertEquals(ReadinessNotice.READY, notice(ready = true, offline = true))
        // Without Wi-Fi, lost with usb OFF gives NEEDS_WIFI, the defaults give
        // NEEDS_WIFI_TO_RESTART, and armed gives STARTING.
        assertEquals(ReadinessNotice.NEEDS_WIFI, notice(usb = UsbDebuggingState.OFF, wifi = WifiState.NOT_CONNECTED, lost = true))
        assertEquals(ReadinessNotice.NEEDS_WIFI_TO_RESTART, notice(wifi = WifiState.NOT_CONNECTED))
        assertEquals(ReadinessNotice.STARTING, notice(wifi = WifiState.NOT_CONNECTED, armed = true))
        assertEquals(ReadinessNotice.PAIRING_LOST, notice(lost = true, stuck = true))
        // With usb OFF and wd false the result is NO_DEBUGGING, but setting grant and stuck gives
        // STUCK.
        assertEquals(ReadinessNotice.NO_DEBUGGING, notice(usb = UsbDebuggingState.OFF, wd = false))
        assertEquals(ReadinessNotice.STUCK, notice(usb = UsbDebuggingState.OFF, wd = false, grant = true, stuck = true))
        assertEquals(ReadinessNotice.WD_OFF_BY_USER, notice(wd = false, offByUser = true))
        // Offline recording may borrow the unarmed loopback, so Wireless debugging being off is no problem then.
        assertEquals(ReadinessNotice.STARTING, notice(wd = false, offByUser = true, offline = true))

        assertTrue(LoopbackBorrowPolicy.mayBorrow(true, true, false))
        assertFalse(LoopbackBorrowPolicy.mayBorrow(true, true, true))
        // GRANTS_BLOCKED advises only while the grant is missing; NOT_TRIED does not advise.
        assertTrue(ShellGrantGate.shouldAdvise(ShellGrantGate.State.GRANTS_BLOCKED, granted = false))
        assertFalse(ShellGrantGate.shouldAdvise(ShellGrantGate.State.GRANTS_BLOCKED, granted = true))
        assertFalse(ShellGrantGate.shouldAdvise(ShellGrantGate.State.NOT_TRIED, granted = false))
        // Brand strings other than the gate names still map to a gate: Redmi gives XIAOMI and
        // lowercase realme gives OPPO.
        assertEquals(ShellGrantGate.OemGate.XIAOMI, ShellGrantGate.oemOf("Redmi"))
        assertEquals(ShellGrantGate.OemGate.OPPO, ShellGrantGate.oemOf("realme"))
    }

    @Test
    fun daemonRecoveryEscalatesAfterTwoFailures() {
        val policy = DaemonRecoveryPolicy()
        // Before any failure the third argument decides: false asks to restore Wireless debugging,
        // true connects.
        assertEquals(RecoveryStep.RESTORE_WIRELESS_DEBUGGING, policy.nextStep(false, true, false))
        assertEquals(RecoveryStep.CONNECT, policy.nextStep(false, true, true))
        policy.onAttemptFailed()
        assertEquals(RecoveryStep.CONNECT, policy.nextStep(true, false, false))
        assertFalse(policy.stuckState.value)
        // The second failure in a row escalates to REBUILD_CONNECTION and marks the policy stuck
        // in both isStuck and stuckState.
        policy.onAttemptFailed()
        assertEquals(RecoveryStep.REBUILD_CONNECTION, policy.nextStep(true, false, false))
        assertTrue(policy.isStuck && policy.stuckState.value)
        policy.onAttemptSucceeded()
        assertEquals(RecoveryStep.CONNECT, policy.nextStep(true, false, false))
        assertFalse(policy.stuckState.value)
    }

    @Test
    fun loopbackWaitAndServiceVerdict() {
        // The injected sleep advances clock instead of waiting, so each call ends at an exact
        // simulated time.
        var clock = 0L
        fun wait(isArmed: Boolean, connectsAt: Long) = LoopbackArmWait.awaitListener(
            budgetMs = 1000, graceMs = 300, intervalMs = 100, now = { clock }, sleep = { clock += it },
            isArmed = { isArmed }, connect = { clock >= connectsAt },
        )
        assertTrue(wait(isArmed = true, connectsAt = 500))
        clock = 0
        assertFalse(wait(isArmed = true, connectsAt = 5000))
        assertEquals(1000L, clock)
        clock = 0
        // When not armed, the wait gives up after the 300 ms grace rather than the 1000 ms budget.
        assertFalse(wait(isArmed = false, connectsAt = 5000))
        assertEquals(300L, clock)

        // A blank host returns HOST_UNRESOLVED without ever calling the second lambda, so asked
        // stays false.
        var asked = false
        assertEquals(MdnsServiceVerdict.HOST_UNRESOLVED, MdnsServiceVerdict.of(" ", { asked = true; true }, { true }))
        assertFalse(asked)
        // If the second lambda rejects the host, the result is HOST_NOT_ON_THIS_DEVICE and the
        // third lambda, which would throw, is never called; otherwise the third lambda's result
        // chooses between the last two verdicts.
        assertEquals(MdnsServiceVerdict.HOST_NOT_ON_THIS_DEVICE, MdnsServiceVerdict.of("10.0.0.9", { false }, { error("not probed") }))
        assertEquals(MdnsServiceVerdict.NOTHING_LISTENING_ON_LOOPBACK, MdnsServiceVerdict.of("10.0.0.9", { true }, { false }))
        assertEquals(MdnsServiceVerdict.ACCEPTED, MdnsServiceVerdict.of("10.0.0.9", { true }, { true }))
    }

    @Test
    fun shellCommandNeedsTheMarkerWithinItsBudget() {
        val lines = mutableListOf<String>()
        // run appends the marker echo to the command and passes the lines before it to onLine; a
        // trailing space and CRLF after the marker still count as finding it.
        assertTrue(SetupShellCommand.run("id", onLine = { lines += it }) { command ->
            assertEquals("id; echo ALRENIX_SETUP_FINISHED", command)
            SetupShellCommand.Channel("uid=2000(shell)\nALRENIX_SETUP_FINISHED \r\n".byteInputStream()) {}
        })
        assertEquals(listOf("uid=2000(shell)"), lines)
        assertFalse(SetupShellCommand.run("id") { SetupShellCommand.Channel("cut off\n".byteInputStream()) {} })

        val closed = CountDownLatch(1)
        // Its first read blocks until the channel's close callback counts the latch down, so only
        // closing the channel ends it.
        val silent = object : InputStream() {
            override fun read(): Int { closed.await(); return -1 }
        }
        // With a 100 ms budget run returns false, and the await below fails the test unless the
        // close callback fires within 2 seconds.
        assertFalse(SetupShellCommand.run("sleep 9", budgetMs = 100) { SetupShellCommand.Channel(silent) { closed.countDown() } })
        assertTrue(closed.await(2, TimeUnit.SECONDS))
    }
}
