package app.alrenix.ui.common

import app.alrenix.data.recordings.ImportedRecording
import app.alrenix.data.recordings.RecordingsRepository

/**
 * How a recording is headed: prefer the resolved contact name over a bare number
 * (fall back to the raw number, then the display name), isolated through [BidiText].
 */
object RecordingLabel {

    /** The label of a resolved recording. */
    fun of(item: RecordingsRepository.RecordingItem?): String? =
        item?.let { BidiText.isolate(it.contactName ?: it.number ?: it.displayName) }

    /**
     * The label of the first recording in [recordings] with this display name,
     * or [forName] when none matches.
     */
    fun forDisplayName(recordings: List<RecordingsRepository.RecordingItem>, displayName: String): String? =
        recordings.firstOrNull { it.displayName == displayName }?.let(::of) ?: forName(displayName)

    /** A bare name fallback: the imported label if there is one, else the display name, isolated. */
    fun forName(displayName: String): String =
        BidiText.isolate(ImportedRecording.labelOf(displayName) ?: displayName)
}
