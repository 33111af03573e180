/*
 * Exercises pairing, the panel screen, disconnecting, queued uploads, resumed uploads and
 * revocation end to end under Robolectric, against local HTTP servers for the panel and the
 * licence service. Most tests first redeem a freshly issued code through pair, then drive the
 * screen, the queue or a sync pass. Afterwards they check the token store, the preferences, the
 * queue rows and what the panel server recorded. Sync passes run inline through runBlocking, so
 * WorkManager only has to show that work was queued or cancelled. The setup installs
 * KeyStoreStandIn and starts WorkManager with a single-thread task executor, and teardown closes
 * both servers.
 */
package app.alrenix.panel

import android.Manifest
import android.app.NotificationManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import app.alrenix.ComposeScreen
import app.alrenix.R
import app.alrenix.panel.db.PanelSyncDatabase
import app.alrenix.panel.db.PanelSyncState
import app.alrenix.ui.vox.PanelSyncScreen
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.Executors
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.KeyStoreStandIn
import stubs.LicenceServer
import stubs.PanelServer

@RunWith(RobolectricTestRunner::class)
class PanelJobsTest {
    /**
     * The preferences, the database and the token store are all built on this application context,
     * so what pairing writes can be read back here.
     */
    private val context = RuntimeEnvironment.getApplication()
    private val panel = PanelServer()
    private val licence = LicenceServer()
    private val prefs = PanelPreferences(context)
    /**
     * Queue rows are read back through this DAO to check their state after each pass.
     */
    private val dao = PanelSyncDatabase.get(context).dao()

    @Before
    fun start() {
        KeyStoreStandIn.install()
        // WorkManager accepts initialize only once per process, so later tests in the same process
        // skip the call.
        if (!WorkManager.isInitialized()) {
            WorkManager.initialize(context, Configuration.Builder().setTaskExecutor(Executors.newSingleThreadExecutor()).build())
        }
    }

    @After
    fun stop() {
        // Each test gets new server instances from the fields, and both are closed here even when
        // a test has already closed the panel itself.
        panel.close()
        licence.close()
    }

    /**
     * Polls done every 50 ms and fails with an IllegalStateException naming what once 10 seconds
     * pass without success; a condition that turns true at 120 ms is seen on the check at about
     * 150 ms.
     */
    private fun waitFor(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(50)
        }
    }

    /**
     * Without an argument each call redeems a new, unused code; runBlocking makes the suspend call
     * finish before the test goes on.
     */
    private fun pair(code: String = panel.issueCode("North Office", "Anna Nowak", "VOX-ABCD-EFGH-JKMN")) =
        runBlocking { PanelSync.pair(context, code) }

    /**
     * Runs one pass directly rather than through WorkManager, with the Wi-Fi-only rule off and the
     * heartbeat forced.
     */
    private fun sync() = runBlocking { PanelSync.runSync(context, wifiOnly = false, forceHeartbeat = true) }

    @Test
    fun pairingSavesTheTokenAndTriesTheCompanyLicence() {
        val code = panel.issueCode("North Office", "Anna Nowak", "VOX-ABCD-EFGH-JKMN")
        val outcome = pair(code)

        // Pairing counts as done even though the licence activation failed; the licence outcome
        // only rides along inside Paired.
        assertEquals(PanelSync.PairOutcome.Paired(CompanyLicence.Outcome.FAILED), outcome)
        assertTrue(DeviceTokenStore.forApp(context).read() != null)
        assertEquals("North Office", prefs.snapshot().orgName)
        // The licence stand-in refuses every code, so the company licence waits as refused.
        assertEquals(listOf("activate"), licence.calls)
        assertEquals(LicenceProblem.REFUSED, prefs.licenceProblem)
        // A used code pairs no second time.
        assertEquals(PanelSync.PairOutcome.Error(context.getString(R.string.company_error_code_used)), pair(code))
    }

    @Test
    fun theConnectedPanelShowsTheStatusAndTheSwitchesWork() {
        pair()
        var back = false
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { PanelSyncScreen(onBack = { back = true }) }
        val screen = ComposeScreen(activity)
        // The expected storage line is built from the same resources with the provider name
        // formatted in, so it matches whatever text those resources hold.
        val storage = context.getString(R.string.company_storage_on_provider, context.getString(R.string.settings_short_drive))
        // The status may be absent from the first frame, so the texts are polled until the storage
        // line shows.
        waitFor("the status") { storage in screen.texts() }
        assertTrue(context.getString(R.string.company_state_on, "North Office") in screen.texts())

        // The click has to flip prefs.wifiOnly to true, since the assertion that follows reads it
        // straight from preferences.
        screen.click(context.getString(R.string.company_wifi_label))
        assertTrue(prefs.wifiOnly)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(back)
    }

    @Test
    fun disconnectingUnpairsAndLeavesNoPanelWork() {
        pair()
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { PanelSyncScreen(onBack = {}) }
        val screen = ComposeScreen(activity)
        screen.click(context.getString(R.string.company_disconnect))
        // last = true clicks the final match of the confirm text on screen.
        screen.click(context.getString(R.string.company_disconnect_confirm), last = true)
        // The disconnect completes asynchronously, so the test waits for isPaired to drop before
        // checking the token and the work.
        waitFor("the disconnect") { !prefs.isPaired }

        assertNull(DeviceTokenStore.forApp(context).read())
        val work = WorkManager.getInstance(context).getWorkInfosByTag(PanelSyncScheduler.WORK_TAG).get()
        // Comparing sets means every tagged work item must be CANCELLED and at least one must
        // exist, since an empty list gives an empty set.
        assertEquals(setOf(WorkInfo.State.CANCELLED), work.map { it.state }.toSet())
    }

    @Test
    fun aFinishedRecordingIsQueuedAndUploaded() {
        pair()
        val name = "Call_20260501_101500_+48123456789_Anna.m4a"
        // Writes 5,000 bytes and records the file in the catalog; the returned bytes are compared
        // with what the panel stores.
        val bytes = testRecording(context, name, 5_000)

        // Queues the finished recording, which must also leave unique work under WORK_NAME.
        runBlocking { PanelSync.onRecordingFinished(context, name) }
        // The worker's run is queued; the pass it makes is run here, where the network never shows.
        assertTrue(WorkManager.getInstance(context).getWorkInfosForUniqueWork(PanelSyncScheduler.WORK_NAME).get().isNotEmpty())
        assertEquals(PanelRunResult.DONE, runBlocking { PanelSync.runSync(context, wifiOnly = false, forceHeartbeat = false) })

        assertArrayEquals(bytes, panel.stored(name))
        assertTrue(runBlocking { dao.active() }.isEmpty())
        // A successful pass must also stamp the last success time.
        assertTrue(prefs.lastSuccessAt > 0)
    }

    @Test
    fun anInterruptedUploadResumesWhereItStopped() {
        pair()
        val name = "VoIP_20260502_090000_WhatsApp_Jan.m4a"
        val bytes = testRecording(context, name, 10_000)
        // Queues the row directly with the install salt from preferences, skipping
        // onRecordingFinished and its scheduling.
        runBlocking { PanelSync.enqueue(dao, prefs.installSalt, name, 1L) }
        // Four cut PUTs (1,000 bytes each) are more interruptions than one pass takes.
        panel.cutNextUploads(4, 1_000)

        // The first pass runs into the cut uploads and stops with RETRY_LATER, leaving the row
        // UPLOADING on its session.
        assertEquals(PanelRunResult.RETRY_LATER, sync())
        assertEquals(PanelSyncState.UPLOADING, runBlocking { dao.findByName(name) }!!.state)
        // Only requests after this mark belong to the second pass.
        val before = panel.requests.size

        assertEquals(PanelRunResult.DONE, sync())
        assertArrayEquals(bytes, panel.stored(name))
        // The next pass asks the session first and sends only the bytes it lacks.
        val upload = panel.requests.drop(before).filter { it.startsWith("PUT") }.map { it.substringAfter("bytes ") }
        // The first argument prints every request if the list differs.
        assertEquals(panel.requests.toString(), listOf("*/10000", "4000-9999/10000"), upload)
        assertEquals(PanelSyncState.DONE, runBlocking { dao.findByName(name) }!!.state)
        // Once the row is DONE, the single heartbeat reports no pending uploads.
        assertEquals(0, panel.heartbeats().single().getInt("pendingUploads"))
    }

    @Test
    fun aSyncNowThatFindsThePairingGoneQueuesNothing() {
        pair()
        testRecording(context, "Call_20260501_101500_+48123456789_Anna.m4a", 100)
        // The panel is closed so the loopback port 18082 can be bound again by the server below.
        panel.close()
        // A panel that still takes the token but no longer lists the device as paired.
        val gone = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 18082), 0)
        gone.createContext("/") { exchange ->
            exchange.use {
                it.responseHeaders.add("Connection", "close")
                it.sendResponseHeaders(200, 0)
                it.responseBody.write("{\"paired\":false}".toByteArray())
            }
        }
        gone.start()
        try {
            runBlocking { PanelSync.syncNow(context) }
        } finally {
            // Stopping in finally frees the port even if syncNow throws.
            gone.stop(0)
        }

        assertFalse(prefs.isPaired)
        // The recording written above must not have been queued once the pass learns the pairing
        // is gone.
        assertTrue(runBlocking { dao.active() }.isEmpty())
    }

    @Test
    fun aRevokedPhoneUnpairsAndIsTold() {
        // Granting the permission lets the revocation notice be posted and then read back from the
        // notification shadow.
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        pair()
        panel.revokeAll()

        // Every token was revoked on the panel, so the forced pass reports REVOKED.
        assertEquals(PanelRunResult.REVOKED, sync())

        assertFalse(prefs.isPaired)
        assertNull(DeviceTokenStore.forApp(context).read())
        assertEquals(context.getString(R.string.company_error_revoked), prefs.revokedNotice)
        // single() also requires that the revocation posted exactly one notification.
        val notice = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals(context.getString(R.string.company_revoked_title), shadowOf(notice).contentTitle)
    }
}
