/*
 * Checks CloudCopyPolicy's rules for copying recordings into a cloud folder, and DriveBackup.count
 * over catalogue entries, without any provider or worker. Document URIs are built with
 * DocumentsContract under authority drive and tree id backup, so folder membership turns on
 * authority and tree id. The cases cover size verdicts, staging names, the retry limit, which
 * names may be uploaded and how backed-up entries are counted.
 */
package app.alrenix.drive

import android.net.Uri
import android.provider.DocumentsContract
import app.alrenix.data.recordings.db.RecordingEntry
import app.alrenix.system.storage.CloudCopyPolicy
import app.alrenix.system.storage.DriveBackup
import app.alrenix.system.storage.ExistingCopyVerdict.COMPLETE
import app.alrenix.system.storage.ExistingCopyVerdict.PARTIAL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CloudCopyRulesTest {
    private val call = "Call_20240601_101500_+4930123456.m4a"
    private val folder = DocumentsContract.buildTreeDocumentUri("drive", "backup")
    /**
     * Builds the URI of a child document inside the tree, with id treeId/name, as a provider
     * serving that tree would.
     */
    private fun copyIn(tree: Uri, name: String) = DocumentsContract.buildDocumentUriUsingTree(tree, "${DocumentsContract.getTreeDocumentId(tree)}/$name").toString()

    @Test
    fun copiesAreStagedJudgedByTheirSizeAndRetriedTenTimes() {
        // 200 against 500 is partial, but a first value of 0 or a second value of -1 both count as
        // complete.
        assertEquals(COMPLETE, CloudCopyPolicy.verdict(500, 500))
        assertEquals(PARTIAL, CloudCopyPolicy.verdict(200, 500))
        assertEquals(COMPLETE, CloudCopyPolicy.verdict(0, 500))
        assertEquals(COMPLETE, CloudCopyPolicy.verdict(200, -1))

        // The staging marker goes before the last extension, or at the end when there is none; a
        // name that starts with a dot counts as having no extension.
        assertEquals("june.cvpart.wav", CloudCopyPolicy.stagingNameFor("june.wav"))
        assertEquals("june.cvpart", CloudCopyPolicy.stagingNameFor("june"))
        assertEquals(".wav.cvpart", CloudCopyPolicy.stagingNameFor(".wav"))
        assertTrue(CloudCopyPolicy.isStagingName(CloudCopyPolicy.stagingNameFor(call)))
        assertFalse(CloudCopyPolicy.isStagingName(call))

        // Attempt numbers start at 0, so MAX_ATTEMPTS - 1 is the last one.
        assertFalse(CloudCopyPolicy.isLastAttempt(CloudCopyPolicy.MAX_ATTEMPTS - 2))
        assertTrue(CloudCopyPolicy.isLastAttempt(CloudCopyPolicy.MAX_ATTEMPTS - 1))
    }

    @Test
    fun onlyTheAppsOwnRecordingsGoToTheCloudAndOnlyCopiesInTheFolderCount() {
        // A name shaped like the recorder's call files may go to the cloud; a plain name such as
        // holiday.m4a may not.
        assertTrue(CloudCopyPolicy.mayGoToCloud(call))
        assertFalse(CloudCopyPolicy.mayGoToCloud("holiday.m4a"))

        // Authority and tree id must both match. An unparseable or null URI is never in the
        // folder, and with no folder set every URI is accepted.
        assertTrue(CloudCopyPolicy.isInFolder(copyIn(folder, call), folder.toString()))
        assertFalse(CloudCopyPolicy.isInFolder(copyIn(DocumentsContract.buildTreeDocumentUri("drive", "old"), call), folder.toString()))
        assertFalse(CloudCopyPolicy.isInFolder(copyIn(DocumentsContract.buildTreeDocumentUri("other", "backup"), call), folder.toString()))
        assertFalse(CloudCopyPolicy.isInFolder("not a document", folder.toString()))
        assertFalse(CloudCopyPolicy.isInFolder(null, folder.toString()))
        assertTrue(CloudCopyPolicy.isInFolder("anything", null))

        // Backed up, on the phone only, gone without a copy, imported: one of two.
        val entries = listOf(
            RecordingEntry(call, localUri = "phone/a", driveUri = copyIn(folder, call)),
            RecordingEntry("Call_20240602_101500_+4930123456.m4a", localUri = "phone/b"),
            RecordingEntry("Call_20240603_101500_+4930123456.m4a"),
            RecordingEntry("holiday.m4a", localUri = "phone/d", driveUri = copyIn(folder, "holiday.m4a")),
        )
        // Only the first entry is eligible and has its copy in this folder. The second is eligible
        // and on the phone, so the total is 2. The entry with no URIs and the imported holiday
        // file are left out, giving 1 to 2.
        assertEquals(1 to 2, DriveBackup.count(entries, folder))
    }
}
