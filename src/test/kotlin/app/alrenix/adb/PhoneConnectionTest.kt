/*
 * Runs real pairing and connection against PhoneStandIn, whose pairing and connect ports are
 * handed over through the alrenix.adbPairing and alrenix.adbConnect system properties. Codes
 * arrive in AdbPairingService the way a notification text reply delivers them, and await polls
 * PhoneSetup.progress while draining the main looper. The main case checks four things: a wrong
 * code leaves the app unpaired; the right code leads to permission grants, a device-idle whitelist
 * and a started recorder host; and a later begin reconnects and repeats the setup.
 */
package app.alrenix.adb

import android.app.RemoteInput
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import app.alrenix.R
import app.alrenix.data.AppPreferences
import app.alrenix.integrations.adb.AdbConnectionManager
import app.alrenix.integrations.adb.AdbPairingService
import app.alrenix.server.RecorderConnection
import app.alrenix.setup.PhoneSetup
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.PhoneStandIn

@RunWith(RobolectricTestRunner::class)
class PhoneConnectionTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * The properties are set while the field initialises, before any test body runs, so the
     * pairing and connect steps are pointed at this instance's two loopback ports.
     */
    private val phone = PhoneStandIn("482913").start().also {
        System.setProperty("alrenix.adbPairing", "127.0.0.1:${it.pairingPort}")
        System.setProperty("alrenix.adbConnect", "127.0.0.1:${it.connectPort}")
    }

    @After
    fun stop() {
        // getInstance hands back a shared manager, so it is disconnected here before the phone is
        // closed, or its link would outlive the test.
        AdbConnectionManager.getInstance(context).disconnect()
        phone.close()
    }

    /** The code as the notification's text reply hands it to the service. */
    private fun typeCode(code: String) {
        // addResultsToIntent stores the reply under KEY_CODE in the intent's clip data, the same
        // shape a notification reply produces. The service is then created and given one start
        // command with flags 0 and startId 1.
        val intent = Intent(context, AdbPairingService::class.java)
        RemoteInput.addResultsToIntent(
            arrayOf(RemoteInput.Builder(AdbPairingService.KEY_CODE).build()), intent,
            Bundle().apply { putCharSequence(AdbPairingService.KEY_CODE, code) },
        )
        Robolectric.buildService(AdbPairingService::class.java, intent).create().startCommand(0, 1)
    }

    /** Waits for setup to settle on one of [phases]; a result carries a message or a final phase. */
    private fun await(vararg phases: PhoneSetup.Phase, until: (PhoneSetup.Progress) -> Boolean = { it.phase in phases }) {
        // Robolectric's clock stands still, so the wait counts its own steps.
        for (step in 0 until 1500) {
            if (until(PhoneSetup.progress.value)) break
            shadowOf(Looper.getMainLooper()).idle()
            TimeUnit.MILLISECONDS.sleep(20)
        }
        // Checked again after the loop, so a timeout fails with the last progress as the message.
        assertTrue(PhoneSetup.progress.value.toString(), until(PhoneSetup.progress.value))
    }

    @Test
    fun pairingTakesOnlyTheRightCodeThenSetupGrantsAndStartsTheDaemon() {
        PhoneSetup.manual(context)
        assertEquals(AdbPairingService::class.java.name, shadowOf(context).nextStartedService.component?.className)

        typeCode("111111")
        // A wrong code shows up as a message, not a final phase, so this wait watches for the
        // message.
        await { it.message.isNotEmpty() }
        assertEquals(context.getString(R.string.pairing_wrong_code), PhoneSetup.progress.value.message)
        assertFalse(AppPreferences(context).isAdbPaired)

        typeCode("482913")
        // ERROR ends the wait at once, instead of only after the full timeout, and the next
        // assertion then shows which phase was reached.
        await(PhoneSetup.Phase.PERMISSIONS, PhoneSetup.Phase.READY, PhoneSetup.Phase.ERROR)
        assertEquals(PhoneSetup.Phase.PERMISSIONS, PhoneSetup.progress.value.phase)
        assertTrue(AppPreferences(context).isAdbPaired)
        val ran = phone.commands.joinToString("\n")
        for (permission in listOf("READ_CONTACTS", "READ_PHONE_STATE", "READ_CALL_LOG", "POST_NOTIFICATIONS")) {
            // Each grant must be its own command ending in the finished echo; the user id may be
            // any number.
            assertTrue(ran, Regex("pm grant --user \\d+ app.alrenix android.permission.$permission; echo ALRENIX_SETUP_FINISHED").containsMatchIn(ran))
        }
        assertTrue(ran, "cmd deviceidle whitelist +app.alrenix; echo ALRENIX_SETUP_FINISHED" in phone.commands)
        // The recorder host launch must be the very last command, after every grant and the
        // whitelist.
        assertTrue(ran, phone.commands.last().contains("app_process / app.alrenix.server.RecorderHost"))
        assertTrue(RecorderConnection.isConnected())
        // The connected recorder service is expected to report uid 2000 and not to be recording
        // yet.
        assertEquals(2000, RecorderConnection.service!!.hostUid())
        assertFalse(RecorderConnection.service!!.isRecording())

        // Later starts reconnect with the kept pairing and run the setup again (PhoneSetup.begin).
        AdbConnectionManager.getInstance(context).disconnect()
        awaitDisconnected()
        // Clearing the log means the whitelist check below can only pass if the second run
        // repeated the setup.
        phone.commands.clear()
        PhoneSetup.begin(context)
        // begin must set CHECKING before it returns; the rest runs in the background.
        assertEquals(PhoneSetup.Phase.CHECKING, PhoneSetup.progress.value.phase)
        await(PhoneSetup.Phase.PERMISSIONS, PhoneSetup.Phase.READY, PhoneSetup.Phase.ERROR, PhoneSetup.Phase.MANUAL_CODE)
        assertEquals(PhoneSetup.Phase.PERMISSIONS, PhoneSetup.progress.value.phase)
        assertTrue(phone.commands.toString(), "cmd deviceidle whitelist +app.alrenix; echo ALRENIX_SETUP_FINISHED" in phone.commands)
        assertTrue(RecorderConnection.isConnected())
    }

    /**
     * Polls up to 250 times with 20 ms sleeps, about five seconds, and returns without failing if
     * either link is still up.
     */
    private fun awaitDisconnected() {
        for (step in 0 until 250) {
            if (!RecorderConnection.isConnected() && !AdbConnectionManager.getInstance(context).isConnected()) break
            TimeUnit.MILLISECONDS.sleep(20)
        }
    }
}
