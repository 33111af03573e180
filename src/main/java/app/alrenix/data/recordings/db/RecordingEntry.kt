/*
 * One catalog row: a recording by its file name, with the URIs of its phone and cloud copies
 * (null when there is none), its size, last change time and duration once known.
 */
package app.alrenix.data.recordings.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "recordings")
data class RecordingEntry(
    @PrimaryKey val displayName: String,
    val localUri: String? = null,
    val driveUri: String? = null,
    val sizeBytes: Long? = null,
    val lastModified: Long = 0,
    val durationSeconds: Long? = null,
)
