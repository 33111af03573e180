/*
 * Drives MainActivity end to end under Robolectric. Each test first resets the singletons,
 * switches off endless animations and passes the start checks. It then builds the activity,
 * usually through home, which fills a temporary folder with three recordings and makes it the
 * recording folder. The tests click labels through ComposeScreen and poll its visible texts with
 * waitFor, because loading, playback and deletion can finish after the click returns. The
 * top-level helpers at the end are shared with the other test classes. tearDown puts the default
 * recomposer factory back and closes any release feed a test opened.
 */
package app.alrenix.recordings

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.DocumentsContract
import androidx.compose.ui.InternalComposeUiApi
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.compose.ui.platform.InfiniteAnimationPolicy
import androidx.compose.ui.platform.WindowRecomposerFactory
import androidx.compose.ui.platform.WindowRecomposerPolicy
import androidx.compose.ui.platform.createLifecycleAwareWindowRecomposer
import app.alrenix.ComposeScreen
import app.alrenix.MainActivity
import app.alrenix.R
import app.alrenix.data.AppPreferences
import app.alrenix.data.RecordingState
import app.alrenix.data.recordings.db.RecordingDatabase
import app.alrenix.licence.LicenceManager
import app.alrenix.onboarding.StartPreferences
import app.alrenix.services.recording.DaemonKeepAliveService
import app.alrenix.ui.navigation.OpenRecordingRequest
import java.io.File
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Locale
import kotlin.coroutines.cancellation.CancellationException
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import stubs.LocalFolderProvider
import stubs.ReleaseFeed

/**
 * The tall screen qualifier gives the lists room to show every row the tests look for.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class RecordingsJobsTest {
    /**
     * A fresh temporary folder for each test, so the recording folders and release files of one
     * test never reach the next.
     */
    @get:Rule val tmp = TemporaryFolder()
    /**
     * The same Application the activity gets, so preferences written here are the ones the
     * activity reads.
     */
    private val context = RuntimeEnvironment.getApplication()
    private val prefs = AppPreferences(context)
    /**
     * Set only by the update test; it stays null elsewhere, so tearDown closes a feed only when
     * one was opened.
     */
    private var feed: ReleaseFeed? = null

    /**
     * anna and piotr share a day and carry a contact name, while older falls on the day before and
     * has no name, so the list shows its number instead.
     */
    private val anna = "Call_20240612_143005_+48123456789_Anna Nowak.m4a"
    private val piotr = "VoIP_20240612_101500_WhatsApp_Piotr.m4a"
    private val older = "Call_20240611_090000_+48600100200.m4a"

    @Before
    fun setUp() {
        // Must run before anything builds the database, licence or view models, so they are made
        // for this test's Application.
        resetSingletons()
        // Must run before the activity is built, because the factory applies only to compositions
        // created after it is set.
        endlessAnimations(false)
        passStartChecks(context)
    }

    @After
    fun tearDown() {
        // Restores the lifecycle-aware default, so later tests in the same process get normal
        // animations.
        endlessAnimations(true)
        feed?.close()
    }

    /** Home with a recording folder holding the three recordings. */
    private fun home(intent: Intent = Intent(context, MainActivity::class.java)): ComposeScreen {
        // TemporaryFolder refuses a second folder with the same name, so home can be called at
        // most once per test and never in a test that already made "phone".
        val folder = tmp.newFolder("phone")
        // Only the names matter to the tests; each file gets the same short body.
        listOf(anna, piotr, older).forEach { File(folder, it).writeText("audio") }
        // register returns the tree Uri for the folder, and the app reads its recordings from that
        // preference.
        prefs.recordingFolderUri = LocalFolderProvider.register(folder)
        // With the wizard marked done, the activity opens on home; the wizard test leaves this
        // unset and starts on the folder step.
        prefs.wizardCompleted = true
        return ComposeScreen(Robolectric.buildActivity(MainActivity::class.java, intent).setup().get())
    }

    /**
     * Polls the visible texts every 20 ms for up to 10 s. By default it waits for the label
     * itself; where a predicate is passed, what only names the wait in the failure message.
     */
    private fun ComposeScreen.waitFor(what: String, done: (List<String>) -> Boolean = { what in it }) {
        val end = System.currentTimeMillis() + 10_000
        while (!done(texts())) {
            // check throws IllegalStateException, and its message lists the texts seen at the
            // moment of failure.
            check(System.currentTimeMillis() < end) { "timed out waiting for $what in ${texts()}" }
            Thread.sleep(20)
        }
    }

    private fun string(id: Int, vararg args: Any) = context.getString(id, *args)

    @Test
    fun wizardRefusesACloudFolderThenFinishesWithAPhoneFolder() {
        val phone = LocalFolderProvider.register(tmp.newFolder("phone"))
        // Same folder type but registered under the cloud documents authority, which the wizard
        // must refuse.
        val cloud = LocalFolderProvider.register(tmp.newFolder("drive"), "com.google.android.apps.docs.storage")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val screen = ComposeScreen(activity)

        screen.click(string(R.string.start_folder_button))
        answerPicker(activity, cloud)
        // After the cloud folder the wizard shows its warning and saves nothing, so the preference
        // is still null.
        screen.waitFor("the cloud warning") { string(R.string.start_folder_cloud) in it }
        assertEquals(null, prefs.recordingFolderUri)

        screen.click(string(R.string.start_folder_button))
        answerPicker(activity, phone)
        // The history tab label only shows once the wizard has handed over to home.
        screen.waitFor("Home") { string(R.string.vox_tab_history) in it }
        assertEquals(phone, prefs.recordingFolderUri)
        // Finishing stores the folder, marks the wizard done, applies the start defaults and
        // starts the keep-alive service, all checked here.
        assertTrue(prefs.wizardCompleted && StartPreferences(context).defaultsApplied)
        assertEquals(DaemonKeepAliveService::class.java.name, shadowOf(context).nextStartedService.component?.className)
    }

    @Test
    fun aNotificationOpensHistoryAndTheTabsSwitchSections() {
        // The extra names the older recording, so the screen must open on the list and show that
        // recording's number.
        val screen = home(Intent(context, MainActivity::class.java).putExtra(OpenRecordingRequest.EXTRA, older))
        screen.waitFor("the list") { string(R.string.home_search_label) in it && "+48600100200" in it }

        screen.click(string(R.string.vox_tab_dashboard))
        screen.waitFor("the hub") { string(R.string.home_recent) in it }
        // On the dashboard the search field is gone, which shows the tabs swap whole sections.
        assertFalse(string(R.string.home_search_label) in screen.texts())
        screen.click(string(R.string.home_show_all))
        screen.waitFor("the list again") { string(R.string.home_search_label) in it }
    }

    @Test
    fun dashboardShowsStatusNewsRecentRecordingsAndInstallsAnUpdate() {
        val releases = tmp.newFolder("releases")
        // 100,000 bytes counting up and wrapping every 256 values, so the later byte comparison
        // would notice a truncated or reordered copy.
        File(releases, "alrenix-v0.9.2.apk").writeBytes(ByteArray(100_000) { it.toByte() })
        feed = ReleaseFeed(releases)
        val screen = home()
        screen.waitFor("the hub") { "Anna Nowak" in it && string(R.string.home_update_banner_title, "v0.9.2") in it }
        val texts = screen.texts()
        assertTrue(texts.toString(), string(R.string.home_card_starting) in texts && "Piotr" in texts && "+48600100200" !in texts)

        screen.click(string(R.string.home_whats_new_dismiss))
        assertFalse(string(R.string.home_whats_new_title) in screen.texts())
        // Dismissing the news card is persisted, not only hidden.
        assertTrue(StartPreferences(context).whatsNewSeen)

        screen.click(string(R.string.home_update_banner_install))
        // Installing copies the file first, so the test polls until an activity has been started.
        screen.waitFor("the installer") { shadowOf(context).peekNextStartedActivity() != null }
        val install = shadowOf(context).nextStartedActivity
        assertEquals("application/vnd.android.package-archive", install.type)
        // The installer gets a FileProvider content Uri under updates, not a file path, along with
        // the package-archive type.
        assertEquals("content://app.alrenix.files/updates/alrenix-v0.9.2.apk", install.data.toString())
        // The copy in cacheDir/updates must match the release byte for byte.
        assertArrayEquals(File(releases, "alrenix-v0.9.2.apk").readBytes(), File(context.cacheDir, "updates/alrenix-v0.9.2.apk").readBytes())
        assertTrue(string(R.string.home_update_banner_installing) in screen.texts())
    }

    @Test
    fun historyGroupsByDaySearchesPlaysAndDeletesAfterConfirmation() {
        val screen = home()
        screen.click(string(R.string.vox_tab_history))
        screen.waitFor("the list") { "+48600100200" in it }
        // Headers are expected in the FULL date format of the default locale, built here the same
        // way from each day stamp.
        val (june12, june11) = listOf("20240612", "20240611").map {
            DateFormat.getDateInstance(DateFormat.FULL).format(SimpleDateFormat("yyyyMMdd", Locale.US).parse(it)!!)
        }
        val texts = screen.texts()
        // Keeping only these five strings checks the order: the newer day first, then its calls
        // newest first (14:30 before 10:15), then the older day.
        assertEquals(listOf(june12, "Anna Nowak", "Piotr", june11, "+48600100200"), texts.filter { it in listOf(june12, june11, "Anna Nowak", "Piotr", "+48600100200") })

        screen.type(string(R.string.home_search_label), "anna")
        assertTrue(screen.texts().containsAll(listOf("Anna Nowak")) && "Piotr" !in screen.texts())
        // An empty query restores the full list for the steps below.
        screen.type(string(R.string.home_search_label), "")

        // The document id "root/" plus the file name gives the Uri the player opens.
        // ShadowMediaPlayer needs media info for that exact data source; here it is a 60,000 ms
        // clip.
        val annaUri = DocumentsContract.buildDocumentUriUsingTree(prefs.recordingFolderUri, "root/$anna")
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, annaUri), ShadowMediaPlayer.MediaInfo(60_000, 0))
        screen.click(string(R.string.home_list_play))
        screen.waitFor("playing") { string(R.string.home_list_pause) in it }
        screen.click(string(R.string.home_list_pause))
        // Pausing swaps the button back, so no pause label remains.
        assertFalse(string(R.string.home_list_pause) in screen.texts())

        screen.click(string(R.string.home_list_more))
        screen.click(string(R.string.home_list_delete))
        // The file is only removed after the confirm button, so all three clicks are needed.
        screen.click(string(R.string.home_delete_confirm))
        screen.waitFor("the deletion") { "Anna Nowak" !in it }
        // Only the chosen recording's file is deleted; the other call of the same day stays on
        // disk.
        assertFalse(File(tmp.root, "phone/$anna").exists())
        assertTrue(File(tmp.root, "phone/$piotr").exists())
    }

    @Test
    fun pausedRecordingIsTurnedBackOn() {
        // Recording starts out stopped, so home shows the paused card with the turn-on action.
        prefs.recordingState = RecordingState.STOPPED
        val screen = home()
        screen.waitFor("the paused card") { string(R.string.home_card_recording_off) in it }
        screen.click(string(R.string.home_action_turn_on))
        screen.waitFor("the recorder starting") { string(R.string.home_card_starting) in it }
        // The action writes the active state back to preferences as well as changing the card.
        assertEquals(RecordingState.ACTIVE, prefs.recordingState)
    }
}

/**
 * Spinners and open menus ask for a frame on every frame, so the looper never goes idle; with
 * [run] false, compositions made from now on end such endless animations at once (as Compose's
 * own test rule does).
 */
@OptIn(InternalComposeUiApi::class)
internal fun endlessAnimations(run: Boolean) {
    // Any infinite animation is cancelled at once by throwing CancellationException instead of
    // running block.
    val noEndless = object : InfiniteAnimationPolicy {
        override suspend fun <R> onInfiniteOperation(block: suspend () -> R): R = throw CancellationException()
    }
    // run true puts back the stock lifecycle-aware factory; false builds each window recomposer
    // with the policy above.
    WindowRecomposerPolicy.setFactory(
        if (run) WindowRecomposerFactory.LifecycleAware else WindowRecomposerFactory { it.createLifecycleAwareWindowRecomposer(noEndless) },
    )
}

/** The start's checks pass: the terms accepted, the phone paired, the permissions granted, the battery exemption given. */
internal fun passStartChecks(context: Application) {
    // The disclaimer and pairing flags are written straight into preferences.
    AppPreferences(context).apply {
        isDisclaimerAccepted = true
        isAdbPaired = true
    }
    // Robolectric grants these permissions to the application for the rest of the test.
    shadowOf(context).grantPermissions(
        Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.READ_CONTACTS,
        Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG,
    )
    // The battery exemption is set on the shadow PowerManager for this package.
    shadowOf(context.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(context.packageName, true)
}

/** Answers the folder picker that [activity] opened with the folder [tree]. */
internal fun answerPicker(activity: Activity, tree: Uri) {
    // Takes the pending start-for-result request. The assertion fails unless the activity launched
    // the document-tree picker.
    val request = shadowOf(activity).nextStartedActivityForResult
    assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.intent.action)
    // Delivers RESULT_OK with the tree as data, as if the user had picked that folder.
    shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(tree))
}

/** The catalog, the licence, the view model factory and FileProvider keep the app of their first use; each test starts afresh. */
internal fun resetSingletons() {
    // Each pair names a class and the static field holding its shared instance.
    val singletons = listOf(
        RecordingDatabase::class.java to "INSTANCE",
        LicenceManager::class.java to "instance",
        ViewModelProvider.AndroidViewModelFactory::class.java to "_instance",
    )
    for (type in singletons) {
        // Setting the static field to null makes the next lookup build a new instance for the
        // current Application.
        type.first.getDeclaredField(type.second).apply { isAccessible = true }.set(null, null)
    }
    // FileProvider keeps each authority's folders, which differ from test to test.
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
}
