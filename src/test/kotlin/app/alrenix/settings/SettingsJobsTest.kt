/*
 * Walks the settings, dashboard and diagnostics tabs of MainActivity, checking that rows change
 * preferences, open screens or start the expected activities. settle runs 50 ms of the main looper
 * and then draws the window, helped by native graphics and a very tall screen, so lists compose
 * their rows. tap settles before and after each click, and waitFor settles on every poll.
 * clickInDialog searches the latest dialog's window, which is separate from the activity given to
 * ComposeScreen. setUp reuses the shared helpers and switches animations off through the animator
 * scale.
 */
package app.alrenix.settings

import android.app.KeyguardManager
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.provider.Settings
import android.view.WindowManager
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.core.view.children
import app.alrenix.ComposeScreen
import app.alrenix.MainActivity
import app.alrenix.R
import app.alrenix.data.AppPreferences
import app.alrenix.licence.LicenceConfig
import app.alrenix.recordings.answerPicker
import app.alrenix.recordings.passStartChecks
import app.alrenix.recordings.resetSingletons
import app.alrenix.utils.AppLogger
import java.nio.file.Files
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import stubs.LocalFolderProvider

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h4000dp")
class SettingsJobsTest {
    private val context = RuntimeEnvironment.getApplication()
    private val prefs = AppPreferences(context)
    /**
     * Set by tab, so settle, started and clickInDialog only work after tab has built the activity.
     */
    private lateinit var activity: MainActivity

    @Before
    fun setUp() {
        // The view models' factory keeps the first Application it met; each test has its own.
        resetSingletons()
        // An animator scale of 0 makes animations finish at once.
        Settings.Global.putFloat(context.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
        passStartChecks(context)
        prefs.wizardCompleted = true
    }

    /** Home, then the given tab. */
    private fun tab(tab: Int): ComposeScreen {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Opens home and then taps the tab, settling around the tap.
        return ComposeScreen(activity).apply { tap(s(tab)) }
    }

    /** Runs the frames due and draws, which lays out the lists, so they compose the rows they show. */
    private fun ComposeScreen.settle(): List<String> {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        // Drawing into a 1×1 bitmap forces layout and drawing without keeping an image.
        activity.window.decorView.draw(Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)))
        return texts()
    }

    private fun ComposeScreen.tap(text: String) {
        settle()
        click(text)
        settle()
    }

    private fun s(id: Int, vararg args: Any) = context.getString(id, *args)

    private fun ComposeScreen.waitFor(text: String) {
        val end = System.currentTimeMillis() + 10_000
        while (text !in settle()) {
            // Fails after 10 s, listing the texts on screen at that moment.
            check(System.currentTimeMillis() < end) { "no $text in ${texts()}" }
            Thread.sleep(20)
        }
    }

    /** Clicks the row holding [text] in the dialog on top (a window of its own). */
    private fun clickInDialog(text: String) {
        fun roots(v: View): List<ViewRootForTest> =
            if (v is ViewRootForTest) listOf(v) else (v as? ViewGroup)?.children?.flatMap { roots(it) }?.toList().orEmpty()
        fun SemanticsNode.all(): List<SemanticsNode> = listOf(this) + children.flatMap { it.all() }
        val nodes = roots(ShadowDialog.getLatestDialog().window!!.decorView).single().semanticsOwner.unmergedRootSemanticsNode.all()
        // Takes the first node whose text equals text exactly.
        var node: SemanticsNode? = nodes.first { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } }
        // Text nodes are often not clickable themselves, so this climbs to the nearest ancestor
        // that has a click action.
        while (node!!.config.getOrNull(SemanticsActions.OnClick) == null) node = node.parent
        node.config[SemanticsActions.OnClick].action!!.invoke()
        // Idling the main looper applies the click's effects before the test reads them.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Takes the next started activity off the shadow's queue, so each call sees a new start or
     * null.
     */
    private fun started(): Intent? = shadowOf(activity).nextStartedActivity

    @Test
    fun settingsRowsOpenTheirScreensAndLinks() {
        val screen = tab(R.string.vox_tab_settings)
        screen.tap(s(R.string.settings_short_help))
        assertEquals(Uri.parse(LicenceConfig.helpUrl(context)), started()!!.data)
        screen.tap(s(R.string.settings_short_feedback))
        assertTrue(started()!!.data.toString().startsWith(s(R.string.feedback_url)))

        screen.tap(s(R.string.settings_short_licence))
        assertTrue(s(R.string.licence_screen_title) in screen.settle())
        // Back returns to the settings list, so the next row can be tapped.
        activity.onBackPressedDispatcher.onBackPressed()
        screen.tap(s(R.string.settings_short_drive))
        assertTrue(s(R.string.drive_title) in screen.settle())
        activity.onBackPressedDispatcher.onBackPressed()
        screen.tap(s(R.string.settings_short_connection))
        // The connection row marks the connection as opened from home before showing the start
        // connect screen.
        assertTrue(prefs.connectionFromHome)
        assertTrue(s(R.string.start_connect_title) in screen.settle())
    }

    @Test
    fun advancedSettingsLockTheAppAndChooseTheLanguage() {
        val screen = tab(R.string.vox_tab_settings)
        // The device must be secure for the lock to switch on. Turning it on also sets FLAG_SECURE
        // on the window.
        shadowOf(activity.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        screen.tap(s(R.string.settings_short_advanced))
        screen.tap(s(R.string.settings_advanced_lock))
        assertTrue(prefs.isAppLockEnabled)
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)

        screen.tap(s(R.string.settings_advanced_folder))
        val folder = Files.createTempDirectory("Calls").toFile()
        // The picker answer has to follow the folder row's tap, which launched the document-tree
        // request.
        answerPicker(activity, LocalFolderProvider.register(folder))
        assertTrue(folder.name in screen.settle())

        screen.tap(s(R.string.settings_app_language))
        clickInDialog(s(R.string.settings_app_language_polish))
        // Choosing Polish sets the application locales. The next line clears them so later tests
        // run in the default locale.
        assertEquals("pl", AppCompatDelegate.getApplicationLocales().toLanguageTags())
        AppCompatDelegate.setApplicationLocales(androidx.core.os.LocaleListCompat.getEmptyLocaleList())
    }

    @Test
    fun aboutShowsTheAppAndItsNotices() {
        val screen = tab(R.string.vox_tab_settings)
        screen.tap(s(R.string.settings_short_advanced))
        screen.tap(s(R.string.settings_advanced_about))
        val texts = screen.settle()
        // Expects the version line formatted with 0.9.1 and 901.
        assertTrue(texts.toString(), s(R.string.vox_about_version, "0.9.1", 901) in texts)
        assertTrue(s(R.string.vox_about_license_body) in texts && s(R.string.vox_about_fork_title) in texts)
    }

    @Test
    fun sourcesOpenTheDiagnosticsTab() {
        val screen = tab(R.string.vox_tab_dashboard)
        screen.tap(s(R.string.settings_short_sources))
        screen.waitFor(s(R.string.vox_ds_sources))
        assertTrue(s(R.string.vox_dc_src_auto) in screen.settle())
    }

    @Test
    fun diagnosticsFixesLogsAndSharesTheReport() {
        val screen = tab(R.string.vox_tab_diagnostics)
        screen.waitFor(s(R.string.vox_fix_source_dual))
        // The first fix sets the dual source. The row then offers the voice-call source in its
        // place.
        screen.tap(s(R.string.vox_fix_source_dual))
        assertEquals("voice-call-dual", prefs.audioSource)
        screen.waitFor(s(R.string.vox_fix_source_voicecall))

        screen.tap(s(R.string.vox_fix_open_wireless))
        // This fix opens the developer settings screen.
        assertEquals(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS, started()!!.action)

        screen.tap(s(R.string.settings_debug_logging_enabled))
        assertTrue(prefs.isLoggingEnabled)
        val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))
        // Turning logging on posts the notification the test finds by its id.
        assertNotNull(notifications.getNotification(4242))
        AppLogger.i("Test", "a line for the report")

        screen.tap(s(R.string.vox_diag_share_report))
        var chooser: Intent? = null
        val end = System.currentTimeMillis() + 10_000
        // Polls for up to 10 s, idling the screen each turn, since the share may start only after
        // later looper turns.
        while (chooser == null && System.currentTimeMillis() < end) { screen.idle(); chooser = started(); Thread.sleep(20) }
        // The chooser wraps the real send intent in EXTRA_INTENT.
        val send = chooser!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.action)
        val uri = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)!!.single()
        // The single shared file holds the line logged above, so the report includes the app log.
        assertTrue(context.contentResolver.openInputStream(uri)!!.reader().readText().contains("a line for the report"))
    }
}
