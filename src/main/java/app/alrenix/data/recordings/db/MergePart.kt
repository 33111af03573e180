/*
 * A recording made of several parts joined into one file: each part name points at the name of
 * the merged recording.
 */
package app.alrenix.data.recordings.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "merge_parts")
data class MergePart(
    @PrimaryKey val partName: String,
    val mergedName: String,
)
