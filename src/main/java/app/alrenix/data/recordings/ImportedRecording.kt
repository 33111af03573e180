/*
 * Recordings that this app did not make (files in the folder whose names do not follow the app's
 * recording name pattern) count as imported: they are never copied to the cloud or aged out, and
 * they are labelled by their file name.
 */
package app.alrenix.data.recordings

object ImportedRecording {
    fun isImported(displayName: String): Boolean = RecordingsRepository.parseName(displayName).startedAtMillis == null

    /** The file name without its extension, for an imported recording; null otherwise. */
    fun labelOf(displayName: String): String? = if (isImported(displayName)) displayName.substringBeforeLast('.') else null
}
