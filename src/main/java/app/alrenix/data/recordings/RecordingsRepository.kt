/*
 * The recordings as the screens see them. Items are built from the catalog (see
 * RecordingsRepositoryListRecordings.kt); their call details come from the file name, which
 * follows the pattern
 *   Call_<yyyyMMdd>_<HHmmss>_<number>[_<contact name>].<ext>   (phone calls)
 *   VoIP_<yyyyMMdd>_<HHmmss>_<app>[_<caller>].<ext>            (app calls)
 * Deleting goes through the Delete*Block files.
 */
package app.alrenix.data.recordings

import android.content.Context
import android.net.Uri
import android.provider.ContactsContract
import androidx.documentfile.provider.DocumentFile
import app.alrenix.data.AppPreferences
import app.alrenix.data.recordings.db.RecordingEntry
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.coroutineScope

object RecordingsRepository {
    /**
     * The groups are the kind, the stamp of 8 and 6 digits, a first field without underscores, an
     * optional rest that may itself hold underscores, and an extension after the last dot. For
     * "VoIP_<stamp>_Chat_Jo_Ann.ogg" the app is "Chat" and the caller is "Jo_Ann". A name with
     * nothing after the stamp does not match.
     */
    private val NAME = Regex("""^(Call|VoIP)_(\d{8}_\d{6})_([^_]+)(?:_(.+))?\.[^.]+$""")
    /**
     * An optional leading plus, then only digits, spaces, parentheses and hyphens, with at least
     * one digit: "(555) 0100" passes, while "+" or "Jo" does not.
     */
    private val PHONE = Regex("""^\+?[0-9 ()\-]*[0-9][0-9 ()\-]*$""")

    data class RecordingItem(
        val displayName: String,
        /** The copy to play: the phone copy when there is one, else the cloud copy. */
        val uri: Uri,
        val localUri: Uri?,
        val driveUri: Uri?,
        val lastModified: Long,
        val startedAtMillis: Long?,
        val durationSeconds: Long?,
        val number: String?,
        val contactName: String?,
        val voipApp: String?,
        val displayDate: String?,
    )

    /**
     * coroutineScope returns only after every coroutine started in its scope has finished, and a
     * failure in one of them cancels the others.
     */
    suspend fun listRecordings(context: Context): List<RecordingItem> = coroutineScope { listRecordingItems(context) }

    suspend fun deleteRecording(context: Context, item: RecordingItem): Boolean = deleteRecordingBlock(context, item)

    fun parseName(name: String): RecordingMetadata {
        // Any name outside the pattern yields metadata with every field null.
        val match = NAME.matchEntire(name) ?: return RecordingMetadata()
        // When the optional fourth group is absent, second is an empty string, which the next
        // lines turn into null.
        val (kind, stamp, first, second) = match.destructured
        // The stamp is read in the device's default time zone. A stamp that fails to parse leaves
        // both the start and the readable date null. A new formatter is made on each call because
        // a SimpleDateFormat is not safe to share between threads.
        val started = runCatching { SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).parse(stamp)?.time }.getOrNull()
        val party = second.ifEmpty { null }
        return if (kind == "Call") {
            RecordingMetadata(started, number = first, contactName = party, displayDate = started?.let(::formatDate))
        } else {
            // For app calls the caller goes to number when it looks like a phone number and to
            // contactName otherwise, so at most one of the two is set.
            val callerIsNumber = party != null && looksLikePhoneNumber(party)
            RecordingMetadata(
                started,
                number = party.takeIf { callerIsNumber },
                contactName = party.takeUnless { callerIsNumber },
                voipApp = first,
                displayDate = started?.let(::formatDate),
            )
        }
    }

    /** Audio files in the recording and cloud folders, one entry per name with the copies found. */
    fun scanFolders(context: Context): List<RecordingEntry> {
        val prefs = AppPreferences(context)
        // Insertion order is kept: names found in the recording folder come first, followed by
        // names found only in the cloud folder.
        val byName = LinkedHashMap<String, RecordingEntry>()
        fun scan(tree: Uri?, withCopy: (RecordingEntry, String) -> RecordingEntry) {
            // A missing folder setting or a tree that cannot be opened scans nothing.
            val files = tree?.let { DocumentFile.fromTreeUri(context, it)?.listFiles() } ?: return
            files.filter { it.isFile && it.type?.startsWith("audio/") == true }.forEach { file ->
                val name = file.name ?: return@forEach
                // Size and time are taken only when a name is first seen. Because the recording
                // folder is scanned first, a recording with both copies takes these values from
                // its phone copy.
                val entry = byName[name] ?: RecordingEntry(name, sizeBytes = file.length(), lastModified = file.lastModified())
                byName[name] = withCopy(entry, file.uri.toString())
            }
        }
        scan(prefs.recordingFolderUri) { entry, uri -> entry.copy(localUri = uri) }
        scan(prefs.driveFolderUri) { entry, uri -> entry.copy(driveUri = uri) }
        return byName.values.toList()
    }

    /** Null for an entry with no copy left. */
    fun toItem(entry: RecordingEntry): RecordingItem? {
        val local = entry.localUri?.let(Uri::parse)
        val drive = entry.driveUri?.let(Uri::parse)
        val parsed = parseName(entry.displayName)
        // The URI to play prefers the phone copy. With neither copy, the return inside the
        // argument list makes toItem return null. displayDate falls back to lastModified when the
        // name gives no start and lastModified is positive.
        return RecordingItem(
            displayName = entry.displayName,
            uri = local ?: drive ?: return null,
            localUri = local,
            driveUri = drive,
            lastModified = entry.lastModified,
            startedAtMillis = parsed.startedAtMillis,
            durationSeconds = entry.durationSeconds,
            number = parsed.number,
            contactName = parsed.contactName,
            voipApp = parsed.voipApp,
            displayDate = parsed.displayDate ?: entry.lastModified.takeIf { it > 0 }?.let(::formatDate),
        )
    }

    /**
     * The text is trimmed first, so surrounding spaces do not prevent a match.
     */
    fun looksLikePhoneNumber(text: String): Boolean = PHONE.matches(text.trim())

    /**
     * Any exception, such as a SecurityException when contacts access is not granted, gives null,
     * as do no match and a blank name. Only the first match's name is used.
     */
    fun lookupContactName(context: Context, phone: String): String? = runCatching {
        // Uri.encode keeps characters such as + and spaces inside the single path segment.
        val uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phone))
        context.contentResolver.query(uri, arrayOf(ContactsContract.PhoneLookup.DISPLAY_NAME), null, null, null)
            ?.use { if (it.moveToFirst()) it.getString(0) else null }
    }.getOrNull()?.takeIf { it.isNotBlank() }

    /** Deletes the file of that name in the folder; false when it is not there or stays. */
    fun deleteFromFolder(context: Context, treeUri: Uri, displayName: String): Boolean =
        runCatching { DocumentFile.fromTreeUri(context, treeUri)?.findFile(displayName)?.delete() == true }.getOrDefault(false)

    /**
     * Formats with the device's locale and default time zone, as a medium date with a short time.
     */
    private fun formatDate(millis: Long): String =
        DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(millis))
}
