/*
 * Removes a batch in three passes. First it deletes each original by its URI. Next it deletes
 * matching copies and transcript sidecars by name in the export and Drive folders. Last it drops
 * every catalog name, whatever happened in the earlier passes. Unlike the single-recording delete,
 * it returns nothing and never keeps a catalog entry.
 */
package app.alrenix.data.recordings

import android.content.Context

import androidx.documentfile.provider.DocumentFile

import app.alrenix.data.AppPreferences
import app.alrenix.system.interop.TranscriptSidecar
import app.alrenix.utils.AppLogger

/**
 * Deletes several recordings in one shot: the original files and, in one
 * folder scan per copy folder, every copy and transcript sidecar of them.
 *
 * A failure to delete one file never stops the rest.
 *
 * @param items Recordings to remove. An empty list is a no-op.
 */
internal suspend fun deleteRecordingsBlock(items: List<RecordingsRepository.RecordingItem>, context: Context) {
        if (items.isEmpty()) return

        items.forEach { recording ->
            runCatching {
                DocumentFile.fromSingleUri(context, recording.uri)?.delete()
            }.onFailure { e ->
                AppLogger.w("CV:RecordingsRepo", "Failed to delete ${recording.uri}: ${e.message}")
            }
        }

        // Hash sets keep the name tests cheap while one folder listing is scanned.
        val displayNames = items.mapTo(HashSet()) { it.displayName }
        val sidecarNames = items.mapTo(HashSet()) { TranscriptSidecar.sidecarNameFor(it.displayName) }
        val prefs = AppPreferences(context)
        // Copies and sidecars in the configured folders are matched by file name.
        listOfNotNull(prefs.getRecordingFolderUri(), prefs.getDriveFolderUri()).forEach { treeUri ->
            runCatching {
                DocumentFile.fromTreeUri(context, treeUri)?.listFiles()
                    ?.forEach { file ->
                        if (file.isFile && (file.name in displayNames || file.name in sidecarNames)) {
                            // The result of this delete is not checked, so a file that stays
                            // produces no log line.
                            file.delete()
                        }
                    }
            }.onFailure { e ->
                AppLogger.w("CV:RecordingsRepo", "Failed to delete copies in $treeUri: ${e.message}")
            }
        }

        items.forEach { recording ->
            RecordingCatalog.removeName(context, recording.displayName)
        }
}
