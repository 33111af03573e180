/*
 * Splits recordings into runs of the same calendar day, with each run titled by the caller's
 * labelFor. Only neighbouring items are compared, so the input must already be sorted by date for
 * each day to form a single group.
 */
package app.alrenix.ui.vox

import app.alrenix.data.recordings.RecordingsRepository
import app.alrenix.ui.viewmodels.HomeViewModel

internal object VoxDateGroups {
    /**
     * Splits a pre-sorted list into calendar-day groups for the date-ordered
     * sorts. Returns a single untitled group holding every item for any other
     * sort.
     */
    fun group(
        items: List<RecordingsRepository.RecordingItem>,
        sort: HomeViewModel.RecordingSort,
        labelFor: (startMillis: Long) -> String,
    ): List<DayGroup> {
        if (sort != HomeViewModel.RecordingSort.NEWEST &&
            sort != HomeViewModel.RecordingSort.OLDEST
        ) {
            return listOf(DayGroup("all", null, items))
        }
        val groups = mutableListOf<DayGroup>()
        var currentKey: String? = null
        var currentItems = mutableListOf<RecordingsRepository.RecordingItem>()
        var currentStart = 0L
        val calendar = java.util.Calendar.getInstance()
        for (item in items) {
            // Items without a start time fall back to lastModified.
            val start = item.startedAtMillis ?: item.lastModified
            calendar.timeInMillis = start
            // The key joins year and day-of-year in the default time zone, so two items share a
            // group only when both numbers match.
            val key = "${calendar.get(java.util.Calendar.YEAR)}-" +
                "${calendar.get(java.util.Calendar.DAY_OF_YEAR)}"
            // A new key closes the open group first, but the very first item only starts one
            // because currentItems is still empty. Each label uses the start time of its group's
            // first item.
            if (key != currentKey) {
                if (currentItems.isNotEmpty()) {
                    val label = labelFor(currentStart)
                    groups.add(DayGroup(currentKey!!, label, currentItems))
                }
                currentItems = mutableListOf()
                currentStart = start
                currentKey = key
            }
            currentItems.add(item)
        }
        // Closes the last open group; an empty input returns an empty list.
        if (currentItems.isNotEmpty()) {
            val label = labelFor(currentStart)
            groups.add(DayGroup(currentKey!!, label, currentItems))
        }
        return groups
    }
}
