/*
 * Runs LicenceManager's network jobs against LicenceServer, which records the calls it receives,
 * and checks what MainActivity shows and schedules. One case opens the licence screen through a
 * notification extra, uses a code read from the clipboard and waits for the refusal text. Another
 * case shows that a malformed code is refused with no activate call. The last checks that starting
 * the activity queues the licence-refresh unique work. The server is closed after each test.
 */
package app.alrenix.licence

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import androidx.work.Configuration
import androidx.work.WorkManager
import app.alrenix.ComposeScreen
import app.alrenix.MainActivity
import app.alrenix.R
import app.alrenix.ui.navigation.NotificationDestination
import java.util.concurrent.Executors
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.LicenceServer

@RunWith(RobolectricTestRunner::class)
class LicenceJobsTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Each test creates the server itself, after any step that must find no server, so stop()
     * allows for null.
     */
    private var server: LicenceServer? = null

    @After
    fun stop() {
        server?.close()
    }

    /**
     * Polls every 50 ms on wall time and fails after ten seconds, because the licence calls run
     * off the test thread.
     */
    private fun waitFor(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(50)
        }
    }

    @Test
    fun activationFromTheClipboardIsRefusedAndTheRefusalShows() {
        // A sync that fails while no server is up puts off the start-up sync, so only the
        // activation reaches the stand-in.
        runBlocking { LicenceManager.get(context).sync() }
        server = LicenceServer()
        context.getSystemService(ClipboardManager::class.java)
            .setPrimaryClip(ClipData.newPlainText("code", "Your code: VOX-ABCD-EFGH-JKMN"))
        val intent = Intent(context, MainActivity::class.java)
            .putExtra(NotificationDestination.EXTRA, NotificationDestination.Licence.key)
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        // Android lets only the focused window read the clipboard, so focus is given before the
        // screen reads the clip.
        controller.windowFocusChanged(true)
        val screen = ComposeScreen(controller.get())
        assertTrue(screen.texts().toString(), context.getString(R.string.licence_screen_title) in screen.texts())

        screen.click(context.getString(R.string.licence_clipboard_use))

        val refusal = context.getString(R.string.licence_error_invalid_code)
        waitFor("the refusal") { refusal in screen.texts() }
        // The list must hold only activate, so no sync or other call reached the server during the
        // flow.
        assertEquals(listOf("activate"), server!!.calls)
    }

    @Test
    fun malformedCodeIsCaughtBeforeAnyCall() {
        server = LicenceServer()
        // Three groups instead of the four in the clipboard example, so the format check refuses
        // it before any network call.
        val result = runBlocking { LicenceManager.get(context).activate("VOX-ABCD-EFGH") }
        assertEquals(ActivationResult.BadFormat, result)
        assertTrue(server!!.calls.none { it == "activate" })
    }

    @Test
    fun startSchedulesTheDailyRefresh() {
        // WorkManager may be initialised only once per process, so it is set up here only if no
        // earlier test has done so.
        if (!WorkManager.isInitialized()) {
            WorkManager.initialize(context, Configuration.Builder().setTaskExecutor(Executors.newSingleThreadExecutor()).build())
        }
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val work = WorkManager.getInstance(context)
        // Only the presence of the unique work is checked, not its period or state.
        waitFor("the licence worker") { work.getWorkInfosForUniqueWork("licence-refresh").get().isNotEmpty() }
    }
}
