/*
 * Makes stateless decisions for a cloud-copy worker from values the worker passes in: whether an
 * existing copy is partial, which staging name to write under, whether a recording or Drive stamp
 * qualifies, and whether a run is the last attempt. No state is shared, so calls need no order;
 * every name from stagingNameFor passes isStagingName because both use one marker.
 */
package app.alrenix.system.storage

import app.alrenix.data.recordings.DriveCatalogRepair
import app.alrenix.data.recordings.ImportedRecording

/**
 * Pure decisions for the cloud-copy worker. The worker passes in values it has
 * already gathered (sizes, the current Drive target, the run attempt count) and
 * routes its control flow on the result.
 */
object CloudCopyPolicy {

    /** Maximum number of attempts a cloud copy gets. */
    const val MAX_ATTEMPTS = 10

    /**
     * How a pre-existing destination copy must be treated before a copy (re)runs.
     *
     * The copy is [ExistingCopyVerdict.PARTIAL] only when both sizes are known (positive)
     * and differ; in every other case it is [ExistingCopyVerdict.COMPLETE].
     */
    fun verdict(existingSize: Long, sourceSize: Long): ExistingCopyVerdict = when {
        // Non-positive sizes count as unknown, so existing 0 with source 500 is COMPLETE, never
        // PARTIAL.
        existingSize <= 0L || sourceSize <= 0L -> ExistingCopyVerdict.COMPLETE
        existingSize == sourceSize -> ExistingCopyVerdict.COMPLETE
        else -> ExistingCopyVerdict.PARTIAL
    }

    /**
     * The staging name a cloud copy is written under instead of [displayName]. The marker
     * is inserted before the extension so the file keeps its format
     * (`june.wav` → `june.cvpart.wav`); names without an extension get it appended.
     */
    fun stagingNameFor(displayName: String): String {
        val dot = displayName.lastIndexOf('.')
        // Requiring dot > 0 skips a leading dot, so ".wav" becomes ".wav.cvpart".
        return if (dot > 0) {
            "${displayName.substring(0, dot)}$STAGING_MARKER${displayName.substring(dot)}"
        } else {
            displayName + STAGING_MARKER
        }
    }

    /** True for names that carry the staging marker used by the cloud-copy writer. */
    fun isStagingName(name: String): Boolean = STAGING_MARKER in name

    /** A recording may be copied to the cloud only when it is not an imported one. */
    fun mayGoToCloud(displayName: String): Boolean = !ImportedRecording.isImported(displayName)

    /**
     * Whether a copy stamped with [driveUri] belongs to the user-selected folder [folderUri].
     * A missing stamp never matches; with no folder selected any stamp does; otherwise the
     * stamp must not be a stale reference for the folder.
     */
    fun isInFolder(driveUri: String?, folderUri: String?): Boolean {
        if (driveUri == null) {
            return false
        }
        // With no folder selected, any non-null stamp is accepted.
        return folderUri == null || !DriveCatalogRepair.isStaleReference(driveUri, folderUri)
    }

    /** True when the current run is the last of the [MAX_ATTEMPTS] attempts. */
    fun isLastAttempt(runAttemptCount: Int): Boolean = runAttemptCount >= MAX_ATTEMPTS - 1

    /**
     * isStagingName is a substring test, so both "a.cvpart.wav" and "a.cvpartx" match.
     */
    private const val STAGING_MARKER = ".cvpart"
}
