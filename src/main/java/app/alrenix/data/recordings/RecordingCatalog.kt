/*
 * The catalog of recordings: one row per recording name, with the URIs of its copies on the phone
 * and in the cloud folder, its size, time and duration, kept in RecordingDatabase. Rows are filled
 * from a folder scan when the catalog is empty, and kept up to date as recordings are made and deleted.
 */
package app.alrenix.data.recordings

import android.content.Context
import android.net.Uri
import app.alrenix.data.recordings.db.RecordingDatabase
import app.alrenix.data.recordings.db.RecordingEntry

object RecordingCatalog {
    private fun dao(context: Context) = RecordingDatabase.get(context).recordingDao()

    /** Every recording, the most recently changed first. */
    suspend fun all(context: Context): List<RecordingEntry> = dao(context).all()

    suspend fun find(context: Context, displayName: String): RecordingEntry? = dao(context).findByName(displayName)

    /** Fills an empty catalog with what [scan] finds; a catalog with rows is left alone. */
    suspend fun importIfEmpty(context: Context, scan: suspend () -> List<RecordingEntry>) {
        val dao = dao(context)
        if (dao.count() == 0) scan().forEach { dao.upsert(it) }
    }

    /** Records the phone copy of a recording; a cloud copy and a known duration are kept. */
    suspend fun recordLocal(context: Context, displayName: String, uri: Uri, sizeBytes: Long, atMillis: Long) {
        val dao = dao(context)
        val entry = dao.findByName(displayName) ?: RecordingEntry(displayName)
        dao.upsert(entry.copy(localUri = uri.toString(), sizeBytes = sizeBytes.takeIf { it >= 0 }, lastModified = atMillis))
    }

    /** Records the cloud copy of a recording. */
    suspend fun recordDrive(context: Context, displayName: String, uri: Uri) {
        val dao = dao(context)
        dao.upsert((dao.findByName(displayName) ?: RecordingEntry(displayName)).copy(driveUri = uri.toString()))
    }

    suspend fun setDuration(context: Context, displayName: String, seconds: Long) = dao(context).setDuration(displayName, seconds)

    suspend fun removeName(context: Context, displayName: String) = dao(context).deleteByName(displayName)

    /** Forgets one copy; a recording left with no copy at all is dropped. */
    suspend fun removeCopyByUri(context: Context, uri: Uri) {
        val dao = dao(context)
        dao.dropCopy(uri.toString())
        dao.deleteWithoutCopies()
    }
}
