/*
 * Builds the recordings list from the persisted catalog and gives each entry a duration and, where
 * possible, a readable caller label. Catalog rows become items, and each item passes once through
 * duration selection and then label resolution. One run shares the call-duration map, the
 * merged-name set and a contact cache. Decoding during the pass writes durations back to the
 * catalog.
 */
package app.alrenix.data.recordings

import android.content.Context
import app.alrenix.data.recordings.db.RecordingDatabase
import app.alrenix.system.permissions.PermissionChecks
import app.alrenix.transcription.AudioDecoder
import app.alrenix.utils.AppLogger
import app.alrenix.utils.VoicemailLabel
import kotlinx.coroutines.CoroutineScope

/**
 * Catalog-backed list builder behind [RecordingsRepository.listRecordings].
 *
 * Runs under the caller's coroutine context (no dispatcher switch here). Steps:
 *  1. **Catalog import** when the catalog is empty, via [RecordingsRepository.scanFolders].
 *  2. **Batched call durations** ([CallDurationLookup]) keyed by start time, skipped for
 *     merged files.
 *  3. **Stored duration** of the item as fallback.
 *  4. **Decode** as the last resort when no duration is available at all — the decoded value
 *     is persisted to the catalog.
 *  5. **Contact resolution** with a per-run cache.
 *
 * Any failure is logged and yields an empty list.
 */
internal suspend fun CoroutineScope.listRecordingItems(
    context: Context,
): List<RecordingsRepository.RecordingItem> {
    return try {
        // Populates the catalog from a folder scan when it is empty.
        RecordingCatalog.importIfEmpty(context) { RecordingsRepository.scanFolders(context) }

        // Rebuild the list from the catalog.
        val items = RecordingCatalog.all(context).mapNotNull { RecordingsRepository.toItem(it) }

        // Permission is read once per run; when denied, contact lookups are skipped and only
        // voicemail labels can apply.
        val hasContacts = PermissionChecks.hasContactsPermission(context)
        // Keyed by phone string; an empty value records a failed lookup so repeated numbers cost
        // nothing.
        val contactCache = HashMap<String, String>()

        // Call durations looked up in one batch by start time.
        val callDurations = CallDurationLookup.durationsFor(
            context,
            items.mapNotNull { it.startedAtMillis },
        )

        // Merged files keep their stored duration; the call duration lookup is skipped for them.
        val mergedNames = runCatching {
            // If the merge table cannot be read, the set is empty and every item with a start time
            // is matched against call durations.
            RecordingDatabase.get(context).mergePartDao().allMergedNames().toSet()
        }.getOrDefault(emptySet())

        // Timing and the decode counter feed only the log line at the end.
        val started = System.nanoTime()
        var decodes = 0
        val out = items.map { item ->
            val callDuration = item.startedAtMillis
                ?.takeIf { item.displayName !in mergedNames }
                ?.let { callDurations[it] }
            // Call duration first, then the stored duration.
            var durationSeconds = callDuration ?: item.durationSeconds
            // Otherwise the file is decoded and the rounded duration persisted to the catalog.
            if (durationSeconds == null) {
                val local = item.localUri
                if (local != null) {
                    decodes++
                    val ms = AudioDecoder.durationMs(context, local)
                    // Rounds to the nearest second: 1499 ms gives 1999/1000 = 1, while 1500 ms
                    // gives 2000/1000 = 2; zero or negative results leave the duration null.
                    durationSeconds = ms.takeIf { it > 0 }?.let { (it + 500L) / 1000L }
                    if (durationSeconds != null) {
                        // Persisting lets the next listing use the stored duration and skip
                        // decoding.
                        RecordingCatalog.setDuration(context, item.displayName, durationSeconds)
                    }
                }
            }
            // Items without a local file and without any duration pass through unchanged with a
            // null duration.
            var result = if (durationSeconds != null) item.copy(durationSeconds = durationSeconds) else item

            // The number field wins; a blank number falls back to contactName only when that text
            // looks like a phone number.
            val phoneForLabel = result.number?.takeIf { n -> n.isNotBlank() }
                ?: result.contactName?.takeIf { RecordingsRepository.looksLikePhoneNumber(it) }
            if (phoneForLabel != null) {
                val label = contactCache.getOrPut(phoneForLabel) {
                    (if (hasContacts) RecordingsRepository.lookupContactName(context, phoneForLabel) else null)
                        ?: VoicemailLabel.labelOrNull(context, phoneForLabel)
                        ?: ""
                }
                // An empty cached label keeps whatever contactName the item already had.
                if (label.isNotEmpty()) result = result.copy(contactName = label)
            }
            result
        }
        // Converts nanoseconds to whole milliseconds, e.g. 2_500_000 ns becomes 2 ms.
        val elapsedMs = (System.nanoTime() - started) / 1_000_000L
        AppLogger.i(
            "CV:RecordingsRepo",
            "Listed ${out.size} recordings in ${elapsedMs}ms ($decodes duration probe(s))",
        )
        out
    } catch (e: Throwable) {
        AppLogger.w("CV:RecordingsRepo", "Failed to list recordings: ${e.message}")
        emptyList()
    }
}
