/*
 * Drives the guided phone setup through MainActivity's Compose screen and checks which title or
 * text shows in each phase of the shared PhoneSetup state. The phase is set directly through
 * PhoneSetup.update, manualFallback and completed, and the screen is read through ComposeScreen,
 * so the order of steps matters. The disclaimer flag and notification permission are set before
 * the activity is built. PhoneSetup.progress is held by an object, so its phase is forced back to
 * IDLE before launch.
 */
package app.alrenix.adb

import android.Manifest
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import app.alrenix.ComposeScreen
import app.alrenix.MainActivity
import app.alrenix.R
import app.alrenix.data.AppPreferences
import app.alrenix.integrations.adb.AdbPairingService
import app.alrenix.setup.PhoneSetup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class GuidedPhoneSetupTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Looks up a string resource, so each assertion compares against the same text the screen
     * renders from that id.
     */
    private fun text(id: Int) = context.getString(id)

    @Test
    fun permissionsRouteWalksThePhasesAndMovesOnWhenReady() {
        val prefs = AppPreferences(context)
        // Both are in place before the activity is built, so the first screen it composes already
        // reflects them; the check below expects the idle connect title.
        prefs.isDisclaimerAccepted = true
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        PhoneSetup.update(PhoneSetup.Phase.IDLE)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val screen = ComposeScreen(activity)
        assertTrue(screen.texts().toString(), text(R.string.start_connect_idle_title) in screen.texts())

        // Not paired: begin stops at Wi-Fi or at the pairing code.
        screen.click(text(R.string.start_connect_button_play))
        assertTrue(screen.texts().toString(), text(R.string.start_connect_manual_title) in screen.texts())

        // Pairing by code: the pairing service starts, Wireless debugging opens.
        screen.click(text(R.string.start_connect_manual_button))
        // Robolectric keeps started services and activities in queues, and each next call takes
        // the oldest; the service is expected first, then the developer settings screen.
        assertEquals(AdbPairingService::class.java.name, shadowOf(context).nextStartedService.component?.className)
        assertEquals(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS, shadowOf(context).nextStartedActivity.action)
        // manualFallback carries a message, which the screen must show as plain text.
        PhoneSetup.manualFallback(context, text(R.string.pairing_wrong_code))
        assertTrue(text(R.string.pairing_wrong_code) in screen.texts())

        // While it pairs, Back cancels and stops the pairing service. The busy phases' progress
        // bar animates for ever, so frames run only as far as the clock is moved on.
        fun frames() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        // The choreographer is paused before the phase change, so the busy screen composes under
        // the paused clock. It is resumed only after Back, so the return to IDLE settles with
        // normal frames.
        ShadowChoreographer.setPaused(true)
        PhoneSetup.update(PhoneSetup.Phase.PAIRING)
        frames()
        assertTrue(text(R.string.start_connect_pairing_body) in screen.texts())
        screen.click(text(R.string.back))
        frames()
        ShadowChoreographer.setPaused(false)
        frames()
        assertEquals(PhoneSetup.Phase.IDLE, PhoneSetup.progress.value.phase)
        assertEquals(AdbPairingService::class.java.name, shadowOf(context).nextStoppedService.component?.className)

        // Paired, granted and exempted: READY, and the host moves on from the Permissions route.
        prefs.isAdbPaired = true
        shadowOf(context).grantPermissions(
            Manifest.permission.READ_CONTACTS, Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG,
        )
        // The power manager shadow reports this package as exempt, which together with the pairing
        // flag and the three permissions lets completed() reach READY.
        shadowOf(context.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(context.packageName, true)
        PhoneSetup.completed(context)
        assertEquals(PhoneSetup.Phase.READY, PhoneSetup.progress.value.phase)
        assertTrue(screen.texts().toString(), text(R.string.start_folder_title) in screen.texts())
    }
}
