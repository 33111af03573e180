/*
 * Tests the recording rules below the UI against real files: name parsing, importing the phone and
 * cloud folders, deletion that keeps an entry while a copy remains, and grouping by day. Each test
 * resets the singletons, so RecordingDatabase is rebuilt for this test's Application. It then
 * makes folders under a TemporaryFolder and registers them with LocalFolderProvider, and stores
 * the tree Uris in AppPreferences, where RecordingsRepository finds them. The catalog tests run in
 * runBlocking to call the repository and DAO from a coroutine.
 */
package app.alrenix.recordings

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.provider.DocumentsContract
import app.alrenix.data.AppPreferences
import app.alrenix.data.recordings.ImportedRecording
import app.alrenix.data.recordings.RecordingCatalog
import app.alrenix.data.recordings.RecordingsRepository
import app.alrenix.data.recordings.db.RecordingDatabase
import app.alrenix.ui.viewmodels.HomeViewModel
import app.alrenix.ui.vox.VoxDateGroups
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowContentResolver
import stubs.LocalFolderProvider

@RunWith(RobolectricTestRunner::class)
class RecordingsRulesTest {
    @get:Rule val tmp = TemporaryFolder()
    private val context = RuntimeEnvironment.getApplication()
    private val prefs = AppPreferences(context)

    @Before
    fun setUp() = resetSingletons()

    /**
     * With the default authority the folder counts as a phone folder; the cloud authority makes it
     * a Drive folder.
     */
    private fun folder(name: String, vararg files: String, authority: String = LocalFolderProvider.AUTHORITY): Uri {
        val dir = tmp.newFolder(name)
        files.forEach { File(dir, it).writeText("audio") }
        return LocalFolderProvider.register(dir, authority)
    }

    /**
     * Parses in the default time zone, the way the expected start times are compared with
     * parseName's results.
     */
    private fun at(stamp: String) = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).parse(stamp)!!.time

    @Test
    fun parseNameReadsPhoneAndAppCallsAndLeavesOtherNamesImported() {
        val call = RecordingsRepository.parseName("Call_20240612_143005_+48123456789_Anna Nowak.m4a")
        // A Call_ name reads as date_time_number_name. A call has no app, so voipApp is null.
        assertEquals(listOf(at("20240612_143005"), "+48123456789", "Anna Nowak", null), listOf(call.startedAtMillis, call.number, call.contactName, call.voipApp))
        val app = RecordingsRepository.parseName("VoIP_20240612_101500_WhatsApp_+48 600 100 200.ogg")
        // A VoIP_ name puts the app after the time. A value made of digits, spaces and a plus sign
        // becomes the number and leaves the contact name null; a plain word such as Piotr becomes
        // the contact name instead.
        assertEquals(listOf("+48 600 100 200", null, "WhatsApp"), listOf(app.number, app.contactName, app.voipApp))
        assertEquals("Piotr", RecordingsRepository.parseName("VoIP_20240612_101500_Signal_Piotr.ogg").contactName)
        val other = RecordingsRepository.parseName("memo 12.m4a")
        assertNull(other.startedAtMillis)
        // A name that does not parse has no start time and counts as imported, while a parsed call
        // does not. Its label is the name without the extension.
        assertTrue(ImportedRecording.isImported("memo 12.m4a") && !ImportedRecording.isImported("Call_20240612_143005_112.m4a"))
        assertEquals("memo 12", ImportedRecording.labelOf("memo 12.m4a"))
    }

    @Test
    fun catalogImportsTheFoldersOnlyWhileItIsEmpty() = runBlocking {
        val a = "Call_20240612_143005_+48123456789.m4a"
        val b = "Call_20240611_090000_+48600100200.m4a"
        // The transcript file beside the recordings must not become an entry of its own.
        prefs.recordingFolderUri = folder("phone", a, b, "Call_20240612_143005_+48123456789.transcript.txt")
        prefs.driveFolderUri = folder("drive", a, authority = "com.google.android.apps.docs.storage")

        val items = RecordingsRepository.listRecordings(context).associateBy { it.displayName }
        assertEquals(setOf(a, b), items.keys)
        // The same name in both folders makes one entry with both Uris, and its main Uri is the
        // local one.
        assertTrue(items.getValue(a).localUri != null && items.getValue(a).driveUri != null)
        assertEquals(items.getValue(a).localUri, items.getValue(a).uri)
        assertNull(items.getValue(b).driveUri)

        // Added after the first listing; the catalog imports only while empty, so the count stays
        // at 2.
        File(tmp.root, "phone/Call_20240613_080000_+48700.m4a").writeText("audio")
        assertEquals(2, RecordingsRepository.listRecordings(context).size)
    }

    @Test
    fun deleteKeepsTheEntryWhileACopyStays() = runBlocking {
        val kept = "Call_20240612_143005_+48123456789.m4a"
        val gone = "Call_20240611_090000_+48600100200.m4a"
        prefs.recordingFolderUri = folder("phone", kept, gone)
        val items = RecordingsRepository.listRecordings(context).associateBy { it.displayName }
        // A cloud copy whose provider refuses every change, so it stays.
        ShadowContentResolver.registerProviderInternal("com.google.android.apps.docs.storage", object : ContentProvider() {
            override fun onCreate() = true
            override fun call(method: String, arg: String?, extras: Bundle?): Bundle = throw SecurityException("read-only")
            override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor? = null
            override fun getType(uri: Uri): String? = null
            override fun insert(uri: Uri, values: ContentValues?): Uri? = null
            override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
            override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<String>?) = 0
        })
        val drive = DocumentsContract.buildTreeDocumentUri("com.google.android.apps.docs.storage", "root")
        val driveCopy = DocumentsContract.buildDocumentUriUsingTree(drive, "root/$kept").toString()
        val dao = RecordingDatabase.get(context).recordingDao()
        // Points the kept entry's Drive Uri at the read-only provider.
        dao.upsert(dao.findByName(kept)!!.copy(driveUri = driveCopy))
        prefs.driveFolderUri = drive

        // false means the entry stayed: the local file is deleted and localUri cleared, but the
        // Drive copy remains.
        assertFalse(RecordingsRepository.deleteRecording(context, RecordingsRepository.toItem(dao.findByName(kept)!!)!!))
        assertFalse(File(tmp.root, "phone/$kept").exists())
        assertEquals(listOf(null, driveCopy), dao.findByName(kept)!!.let { listOf(it.localUri, it.driveUri) })

        prefs.driveFolderUri = null
        // With no Drive folder set, the Drive copy that stays still keeps the entry.
        assertFalse(RecordingsRepository.deleteRecording(context, RecordingsRepository.toItem(dao.findByName(kept)!!)!!))
        assertEquals(driveCopy, dao.findByName(kept)!!.driveUri)
        // The entry with only a local copy is removed completely, so true comes back and the
        // catalog no longer finds it.
        assertTrue(RecordingsRepository.deleteRecording(context, items.getValue(gone)))
        assertNull(RecordingCatalog.find(context, gone))
        assertFalse(File(tmp.root, "phone/$gone").exists())
    }

    @Test
    fun groupingByDayStartsAGroupAtEachNewDay() {
        val items = listOf("Call_20240612_143005_1.m4a", "VoIP_20240612_101500_WhatsApp_2.m4a", "Call_20240611_090000_3.m4a").map {
            // Each call's start time comes from parseName, and the argument before it is 0.
            RecordingsRepository.RecordingItem(it, Uri.parse("content://x/$it"), null, null, 0, RecordingsRepository.parseName(it).startedAtMillis, null, null, null, null, null)
        } + RecordingsRepository.RecordingItem("memo.m4a", Uri.parse("content://x/memo"), null, null, at("20240611_070000"), null, null, null, null, null, null)
        val groups = VoxDateGroups.group(items, HomeViewModel.RecordingSort.NEWEST) { SimpleDateFormat("d MMM HH:mm", Locale.US).format(it) }
        // Sorted newest first, each group is labelled with its first item: the 14:30 call heads
        // the 12th. On the 11th the 09:00 call comes before the 07:00 memo, so that group is
        // labelled 09:00 and holds two items.
        assertEquals(listOf("12 Jun 14:30" to 2, "11 Jun 09:00" to 2), groups.map { it.label to it.items.size })
    }
}
