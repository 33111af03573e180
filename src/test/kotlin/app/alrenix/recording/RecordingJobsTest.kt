/*
 * Drives app-call and phone-call recording end to end under Robolectric. A phone process answers
 * ADB on loopback ports, a temporary folder is served through LocalFolderProvider as the recording
 * tree, and AudioManager mode changes start and stop capture. setUp pairs over ADB, enables
 * automatic app-call recording, arms capture, starts DaemonKeepAliveService, and polls until the
 * recorder service answers hostUid with 2000. call sets the mode, drains the main looper and joins
 * the coordinator's pending job at both start and end, so each start and stop has finished before
 * the test reads the folder or the catalog. stop resets shared state, drops the ADB link and
 * closes the phone after every test.
 */
package app.alrenix.recording

import android.Manifest
import android.app.NotificationManager
import android.media.AudioManager
import android.media.MediaMetadataRetriever
import android.os.Looper
import android.provider.DocumentsContract
import app.alrenix.AlreNixApp
import app.alrenix.data.AppPreferences
import app.alrenix.data.recordings.RecordingCatalog
import app.alrenix.integrations.adb.AdbConnectionManager
import app.alrenix.licence.LicenceRecord
import app.alrenix.licence.LicenceStore
import app.alrenix.recordings.resetSingletons
import app.alrenix.server.RecorderConnection
import app.alrenix.services.recording.DaemonKeepAliveService
import app.alrenix.services.recording.VoipCaptureController
import app.alrenix.services.recording.VoipRecordingCoordinator
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource
import stubs.KeyStoreStandIn
import stubs.LocalFolderProvider
import stubs.PhoneStandIn

@RunWith(RobolectricTestRunner::class)
class RecordingJobsTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Each test instance gets its own empty folder, so file counts start at zero.
     */
    private val folder: File = Files.createTempDirectory("recordings").toFile()
    /**
     * The phone starts with the pairing code "482913", the same code setUp passes to pair; the two
     * system properties hold its loopback pairing and connect addresses.
     */
    private val phone = PhoneStandIn("482913").start().also {
        System.setProperty("alrenix.adbPairing", "127.0.0.1:${it.pairingPort}")
        System.setProperty("alrenix.adbConnect", "127.0.0.1:${it.connectPort}")
    }
    private val audio = context.getSystemService(AudioManager::class.java)
    /**
     * register returns the tree URI that becomes the recording folder.
     */
    private val tree = LocalFolderProvider.register(folder)

    @After
    fun stop() {
        // The catalog's database and the licence outlive a test; the next one starts anew.
        resetSingletons()
        // The ADB link is dropped before the phone closes.
        AdbConnectionManager.getInstance(context).disconnect()
        phone.close()
    }

    /** A paired phone, a recording folder, app calls recorded automatically; capture armed by [arm]. */
    private fun setUp(arm: () -> Unit = { VoipCaptureController.sync(context) }) {
        // The pairing code must match the one the phone was started with.
        assertTrue(AdbConnectionManager.getInstance(context).pair("127.0.0.1", phone.pairingPort, "482913"))
        AppPreferences(context).apply {
            recordingFolderUri = tree
            voipRecordingEnabled = true
            voipAutoStartEnabled = true
        }
        arm()
        // Capture has to be armed before the daemon is started below.
        assertEquals(true, VoipCaptureController.captureArmed())
        // The wizard's keep-alive service brings the daemon up with its first probe.
        Robolectric.buildService(DaemonKeepAliveService::class.java).create().startCommand(0, 1)
        // Counts as answered only when the service exists and hostUid returns 2000; a null service
        // or a thrown error counts as no answer.
        fun answers() = runCatching { RecorderConnection.service?.hostUid() }.getOrNull() == 2000
        // Up to 250 polls 20 ms apart, about 5 seconds in all.
        for (step in 0 until 250) if (answers()) break else Thread.sleep(20)
        assertTrue(answers())
    }

    /** The call: the audio mode goes to [mode], lasts [ms], then back to normal. */
    private fun call(mode: Int, ms: Long, during: () -> Unit = {}) {
        audio.mode = mode
        // Idling the main looper runs the callbacks queued by the mode change, and the join waits
        // for the work they start.
        shadowOf(Looper.getMainLooper()).idle()
        runBlocking { VoipRecordingCoordinator.pending?.join() }
        during()
        // The sleep is the call's length, after during() has run.
        Thread.sleep(ms)
        audio.mode = AudioManager.MODE_NORMAL
        shadowOf(Looper.getMainLooper()).idle()
        runBlocking { VoipRecordingCoordinator.pending?.join() }
    }

    @Test
    fun appCallIsRecordedSavedAndCatalogued() {
        setUp()
        phone.callAnswered = 1
        phone.callerName = "Anna"
        call(AudioManager.MODE_IN_COMMUNICATION, 4_500)
        val saved = folder.listFiles()!!.map { it.name }.sorted()
        assertEquals(2, saved.size)
        assertTrue(saved.toString(), Regex("VoIP_\\d{8}_\\d{6}_app.*\\.aac").matches(saved[0]))
        // The daemon named the caller late (askAgainForCaller).
        assertEquals("Anna", VoipRecordingCoordinator.lateCaller)
        // The audio file must hold more than 1,300 bytes.
        assertTrue(File(folder, saved[0]).length() > 100 * 13)
        // ADTS frames: the sync word, AAC-LC at 48 kHz, two channels.
        assertEquals(listOf(0xFF, 0xF1, 0x4C, 0x80), File(folder, saved[0]).readBytes().take(4).map { it.toInt() and 0xFF })
        // The second file names the first under "recording", and only the audio file enters the
        // catalog.
        assertTrue(File(folder, saved[1]).readText().contains("\"recording\": \"${saved[0]}\""))
        assertEquals(listOf(saved[0]), runBlocking { RecordingCatalog.all(context) }.map { it.displayName })
        // At least one command sent to the phone must launch the server with the AAC codec.
        assertTrue(phone.commands.any { "com.genymobile.scrcpy.Server 4.0 " in it && "audio_codec=aac" in it })
    }

    @Test
    fun aFreshStartOfTheAppArmsCaptureForTheNextCall() {
        // The arming comes from the application's own onCreate instead of
        // VoipCaptureController.sync.
        setUp(arm = { (context as AlreNixApp).onCreate() })
        call(AudioManager.MODE_IN_COMMUNICATION, 2_500)
        assertEquals(1, runBlocking { RecordingCatalog.all(context) }.size)
    }

    @Test
    fun recordingUnderTheMinimumDurationIsDiscarded() {
        setUp()
        // The minimum of 5 seconds goes straight into the alrenix_prefs file; the call below lasts
        // 1 second, well under it.
        context.getSharedPreferences("alrenix_prefs", 0).edit().putInt("min_duration_seconds", 5).apply()
        call(AudioManager.MODE_IN_COMMUNICATION, 1_000) {
            // The platform's decoder reads the file's length; Robolectric's is told it.
            val uri = DocumentsContract.buildDocumentUriUsingTree(tree, "root/" + folder.list()!!.single())
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(context, uri), MediaMetadataRetriever.METADATA_KEY_DURATION, "1000")
        }
        // The short recording is deleted from the folder and never catalogued.
        assertEquals(emptyList<String>(), folder.list()!!.toList())
        assertEquals(0, runBlocking { RecordingCatalog.all(context) }.size)
    }

    @Test
    fun phoneCallIsRecordedAndGivesWayToAnAppCallThatFollows() {
        setUp()
        phone.callAnswered = 1
        // The phone call starts by switching the mode directly, with no helper to return it to
        // normal.
        audio.mode = AudioManager.MODE_IN_CALL
        shadowOf(Looper.getMainLooper()).idle()
        runBlocking { VoipRecordingCoordinator.pending?.join() }
        Thread.sleep(2_500)
        // The phone call is over (no call is up) and the mode goes straight to an app call.
        call(AudioManager.MODE_IN_COMMUNICATION, 2_500)
        val audioFiles = folder.list()!!.filter { it.endsWith(".aac") }.sorted()
        assertEquals(2, audioFiles.size)
        // The phone recording carries "unknown" where a caller name would go.
        assertTrue(audioFiles.toString(), Regex("Call_\\d{8}_\\d{6}_unknown\\.aac").matches(audioFiles[0]))
        assertTrue(audioFiles.toString(), audioFiles[1].startsWith("VoIP_"))
        // The phone recording must hold more than 700 bytes.
        assertTrue(File(folder, audioFiles[0]).length() > 100 * 7)
        assertEquals(audioFiles, runBlocking { RecordingCatalog.all(context) }.map { it.displayName }.sorted())
    }

    @Test
    fun licenceGateRefusesAnAppCallOnceTheTrialHasEnded() {
        KeyStoreStandIn.install()
        // The first launch is set 31 days before now.
        LicenceStore.forApp(context).save(LicenceRecord(firstLaunchAt = System.currentTimeMillis() - 31L * 24 * 60 * 60 * 1000))
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        AppPreferences(context).apply {
            recordingFolderUri = tree
            voipRecordingEnabled = true
            voipAutoStartEnabled = true
        }
        // Capture is armed with no ADB pairing or daemon started.
        VoipCaptureController.sync(context)
        call(AudioManager.MODE_IN_COMMUNICATION, 0)
        assertEquals(emptyList<String>(), folder.list()!!.toList())
        // The refusal leaves the licence notice.
        val posted = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications
        // The title is read from the notification's "android.title" extra.
        assertEquals(listOf(context.getString(app.alrenix.R.string.licence_notice_title)), posted.map { it.extras.getString("android.title") })
    }
}
