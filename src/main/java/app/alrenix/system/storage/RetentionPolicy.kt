/*
 * Pure date arithmetic for auto-delete: a cutoff is computed from a day count, and ages are
 * compared against it without touching storage.
 */
package app.alrenix.system.storage

import app.alrenix.data.recordings.ImportedRecording

/**
 * The pure half of auto-delete retention. Imported recordings are excluded by display name
 * (see [ImportedRecording.isImported]).
 */
object RetentionPolicy {

    /**
     * An Int day count multiplied by this Long yields a Long, so large day counts do not overflow.
     * For example, 30 days gives now minus 2,592,000,000 ms, and a timestamp equal to the cutoff
     * is not expired.
     */
    private const val DAY_MS = 86_400_000L

    /** A capture older than `now - days` is in retention scope; 0 or less = off (no cutoff). */
    fun cutoffFor(days: Int, now: Long): Long? =
        if (days > 0) now - days * DAY_MS else null

    /** Expired = older than [cutoff]; null cutoff = retention off, an unknown age is kept. */
    fun isExpired(lastModified: Long, cutoff: Long?): Boolean =
        cutoff != null && lastModified > 0 && lastModified < cutoff

    /** Eligible only with a known start time and when the recording is not imported. */
    fun isEligible(displayName: String, startedAtMillis: Long?): Boolean =
        startedAtMillis != null && agesOut(displayName)

    /** Imported recordings never age out. */
    fun agesOut(displayName: String): Boolean = !ImportedRecording.isImported(displayName)
}
