/*
 * What the company sync needs to know from a recording's file name: the queue's stable id for it,
 * whether it was imported (never sent), when the call started, and its MIME type.
 */
package app.alrenix.panel

import android.webkit.MimeTypeMap
import app.alrenix.data.recordings.ImportedRecording
import app.alrenix.data.recordings.RecordingsRepository
import java.util.UUID

object PanelRecordingMetadata {
    /** The same install and name always give the same id; another install gives another. */
    fun clientIdFor(installSalt: String, displayName: String): String =
        UUID.nameUUIDFromBytes("$installSalt/$displayName".toByteArray(Charsets.UTF_8)).toString()

    fun isImported(displayName: String): Boolean = ImportedRecording.isImported(displayName)

    fun startedAtMillis(displayName: String): Long? = RecordingsRepository.parseName(displayName).startedAtMillis

    /** The provider's type when it names one, else the type of the file's extension. */
    fun mimeTypeFor(displayName: String, reportedType: String?): String =
        reportedType?.takeIf { it.isNotBlank() && it != OCTET_STREAM }
            ?: MimeTypeMap.getSingleton().getMimeTypeFromExtension(displayName.substringAfterLast('.', "").lowercase())
            ?: OCTET_STREAM

    private const val OCTET_STREAM = "application/octet-stream"
}
