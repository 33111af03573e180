/*
 * Exercises Drive backup end to end. A recording is written into a folder served by
 * LocalFolderProvider and catalogued with RecordingCatalog, and DriveBackupScreen is driven to
 * pick a destination tree. Picking a tree under the cloud authority is expected to start
 * WorkManager copy work. waitFor keeps that work moving by reporting a connected network and
 * draining the main looper until DriveBackup.count shows the copy. Disconnecting must then reset
 * preferences, release the persisted grant and cancel the sweep work. The catalogue entry is
 * removed after each test, so the next one starts without it.
 */
package app.alrenix.drive

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET
import android.net.NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED
import android.net.NetworkCapabilities.NET_CAPABILITY_NOT_VPN
import android.net.NetworkCapabilities.NET_CAPABILITY_TRUSTED
import android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED
import android.os.Looper
import android.provider.DocumentsContract
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import app.alrenix.ComposeScreen
import app.alrenix.R
import app.alrenix.data.AppPreferences
import app.alrenix.data.StorageTarget
import app.alrenix.data.recordings.RecordingCatalog
import app.alrenix.recordings.answerPicker
import app.alrenix.system.storage.DriveBackup
import app.alrenix.ui.theme.AlreNixTheme
import app.alrenix.ui.vox.DriveBackupScreen
import java.io.File
import kotlinx.coroutines.runBlocking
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
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.LocalFolderProvider

@RunWith(RobolectricTestRunner::class)
class DriveBackupTest {
    private val context = RuntimeEnvironment.getApplication()
    private val prefs = AppPreferences(context)
    private val base = File(context.cacheDir, "drive-test")
    private val name = "Call_20240601_101500_+4930123456.m4a"
    /**
     * 4096 bytes counting 0 to 255 over and over, so a truncated or misordered copy fails the
     * content check.
     */
    private val audio = ByteArray(4096) { it.toByte() }
    /**
     * Both trees are registered as the class is built. Only the second uses CLOUD_AUTHORITY, which
     * is the one the screen accepts.
     */
    private val phoneTree = LocalFolderProvider.register(File(base, "phone"))
    private val cloudFolder = File(base, "cloud")
    private val cloudTree = LocalFolderProvider.register(cloudFolder, LocalFolderProvider.CLOUD_AUTHORITY)

    /** A finished recording in the phone's folder, catalogued as the recorder leaves it. */
    private fun recordOnPhone() {
        File(base, "phone/$name").writeBytes(audio)
        prefs.recordingFolderUri = phoneTree
        // Document id root/name in the phone tree is expected to map onto the file just written
        // under base/phone.
        val uri = DocumentsContract.buildDocumentUriUsingTree(phoneTree, "root/$name")
        runBlocking { RecordingCatalog.recordLocal(context, name, uri, audio.size.toLong(), 1L) }
    }

    @After
    fun forget() {
        runBlocking { RecordingCatalog.removeName(context, name) }
    }

    /** Tells WorkManager's network watch (on the context it started with) that the phone is online. */
    private fun online() {
        val cm = (WorkManager.getInstance(context) as WorkManagerImpl).applicationContext.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        listOf(NET_CAPABILITY_INTERNET, NET_CAPABILITY_VALIDATED, NET_CAPABILITY_NOT_RESTRICTED, NET_CAPABILITY_TRUSTED, NET_CAPABILITY_NOT_VPN)
            .forEach { shadowOf(caps).addCapability(it) }
        // When the shadow has no active network, a new network with id 1 is reported, so callbacks
        // still receive a non-null network.
        shadowOf(cm).networkCallbacks.forEach { it.onCapabilitiesChanged(cm.activeNetwork ?: ShadowNetwork.newInstance(1), caps) }
    }

    private fun waitFor(what: String, done: () -> Boolean) {
        // Ten seconds of wall time. On timeout the message lists the copy workers by tag and the
        // copy-now unique work, so the stuck state shows.
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what: " + WorkManager.getInstance(context).getWorkInfosByTag("cv_drive_copy").get() + WorkManager.getInstance(context).getWorkInfosForUniqueWork(DriveBackup.COPY_NOW_WORK).get() }
            // Repeated every round, so callbacks registered during the wait also hear the
            // connected state.
            online()
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }

    /**
     * count returns backed-up and eligible totals, so one copied recording reads as 1 to 1.
     */
    private fun backedUp() = runBlocking { DriveBackup.count(RecordingCatalog.all(context), prefs.driveFolderUri) }

    private fun screen(): Pair<Activity, ComposeScreen> {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // A bare ComponentActivity hosts only the backup screen, so clicks and texts reach nothing
        // else of the app.
        activity.setContent { AlreNixTheme { DriveBackupScreen(onBack = {}) } }
        return activity to ComposeScreen(activity)
    }

    @Test
    fun connectingACloudFolderCopiesTheRecordingsAndDisconnectingStopsTheBackup() {
        recordOnPhone()
        // An earlier copy that broke off is made again.
        File(cloudFolder, name).writeBytes(audio.copyOf(1000))
        val (activity, screen) = screen()
        // A folder on the phone is refused.
        screen.click(context.getString(R.string.drive_pick))
        answerPicker(activity, phoneTree)
        assertTrue(context.getString(R.string.drive_not_cloud) in screen.texts())
        assertFalse(DriveBackup.isConnected(prefs))

        screen.click(context.getString(R.string.drive_pick))
        answerPicker(activity, cloudTree)
        // 1 to 1: the single recording is both eligible and backed up in the chosen folder.
        waitFor("the copy") { backedUp() == (1 to 1) }
        assertTrue(audio.contentEquals(File(cloudFolder, name).readBytes()))
        // Only the final name remains, so no staging copy was left behind in the folder.
        assertEquals(listOf(name), cloudFolder.list()!!.toList())
        assertTrue(context.getString(R.string.drive_on_title) in screen.texts())
        // The picked tree must hold a persisted grant, which disconnect below is expected to
        // release.
        assertTrue(context.contentResolver.persistedUriPermissions.any { it.uri == cloudTree })

        DriveBackup.disconnect(context)
        assertEquals(StorageTarget.LOCAL, prefs.storageTarget)
        assertEquals(null, prefs.driveFolderUri)
        assertTrue(context.contentResolver.persistedUriPermissions.none { it.uri == cloudTree })
        val sweep = WorkManager.getInstance(context).getWorkInfosForUniqueWork("cv_drive_sweep").get()
        assertTrue(sweep.all { it.state == WorkInfo.State.CANCELLED })
    }

    @Test
    fun theInstallLinkOpensTheStorePage() {
        val (activity, screen) = screen()
        screen.click(context.getString(R.string.drive_install_drive))
        // Read from the activity's shadow, because the screen starts the view intent from that
        // activity.
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(DriveBackup.DRIVE_APP_URL, intent.dataString)
    }
}
