/*
 * Looks up a recording by display name; yields null when none resolves.
 */
package app.alrenix.panel

/** Finds a recording file by its display name. */
interface RecordingFiles {
    suspend fun resolve(displayName: String): RecordingFile?
}
