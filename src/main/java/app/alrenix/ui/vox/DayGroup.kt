package app.alrenix.ui.vox

import app.alrenix.data.recordings.RecordingsRepository

/** A group of recordings under one day key. */
internal data class DayGroup(
    val key: String,
    /** Optional display label for the group; may be null. */
    val label: String?,
    val items: List<RecordingsRepository.RecordingItem>,
)
