/*
 * Turns a recording's display name into an upload-ready RecordingFile by finding its entry in the
 * recording database, opening the chosen URI as a DocumentFile, and gathering the size, MIME type,
 * duration and a contact name. resolve returns null at the first missing piece: no entry, no URI,
 * or a file that does not exist.
 */
package app.alrenix.panel

import android.content.Context
import android.net.Uri
import android.provider.ContactsContract
import androidx.documentfile.provider.DocumentFile
import app.alrenix.data.recordings.RecordingsRepository
import app.alrenix.data.recordings.db.RecordingDatabase
import app.alrenix.system.permissions.PermissionChecks
import app.alrenix.transcription.AudioDecoder

/**
 * Production [RecordingFiles]: looks the file up in the local catalogue, prefers the on-device
 * copy and falls back to the Drive copy when only its URI is available.
 */
class CatalogRecordingFiles(context: Context) : RecordingFiles {

    private val app = context.applicationContext

    override suspend fun resolve(displayName: String): RecordingFile? {
        val entry = RecordingDatabase.get(app).recordingDao().findByName(displayName) ?: return null
        // The local URI wins whenever both are set, and an entry with neither resolves to null.
        val source = entry.localUri ?: entry.driveUri ?: return null
        val uri = Uri.parse(source) ?: return null
        val file = DocumentFile.fromSingleUri(app, uri) ?: return null

        // Failures are treated as a missing file and an unknown size.
        val exists = runCatching { file.exists() }.getOrDefault(false)
        if (!exists) return null
        val size = runCatching { file.length() }.getOrDefault(0L)

        // Entries without a duration: derive it from the local file when possible.
        val duration = entry.durationSeconds
            ?: entry.takeIf { it.localUri != null }?.let {
                // A stored duration is used as is; otherwise only a local file is decoded, and
                // milliseconds round to the nearest second, so 2,499 ms gives 2 and 2,500 ms gives
                // 3, while a zero or missing decode leaves it null.
                AudioDecoder.durationMs(app, uri)?.takeIf { ms -> ms > 0 }?.let { ms -> (ms + 500) / 1000 }
            }

        return RecordingFile(
            source = ContentUploadSource(app, uri, size),
            mimeType = PanelRecordingMetadata.mimeTypeFor(displayName, runCatching { file.type }.getOrNull()),
            durationSec = duration,
            contactName = lookupContactName(displayName),
        )
    }

    /** Resolves the number embedded in the file name to a contact name, best effort. */
    private fun lookupContactName(displayName: String): String? {
        // Without contacts permission no query is made and the caller name stays null.
        if (!PermissionChecks.hasContactsPermission(app)) return null
        val parsed = RecordingsRepository.parseName(displayName)
        // The parsed number is tried before the parsed contact name, and only a value that looks
        // like a phone number is looked up.
        val candidate = listOfNotNull(parsed.number, parsed.contactName)
            .firstOrNull { RecordingsRepository.looksLikePhoneNumber(it) } ?: return null
        // Query failures and blank names both yield null, and only the first matching row is read.
        return runCatching {
            val uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(candidate))
            app.contentResolver.query(uri, arrayOf(ContactsContract.PhoneLookup.DISPLAY_NAME), null, null, null)
                ?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
        }.getOrNull()?.takeIf { it.isNotBlank() }
    }
}
