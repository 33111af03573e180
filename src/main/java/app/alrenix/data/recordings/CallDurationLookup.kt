/*
 * Looks up how long calls lasted in the call log, for recordings whose start times are known.
 * A recording matches the logged call that started closest to it, within MATCH_WINDOW_MS. Without
 * the call-log permission, or when the log cannot be read, nothing matches.
 */
package app.alrenix.data.recordings

import android.Manifest
import android.content.Context
import android.provider.CallLog
import app.alrenix.system.permissions.PermissionChecks
import kotlin.math.abs

object CallDurationLookup {
    private const val MATCH_WINDOW_MS = 10_000L

    /** Call durations in seconds, keyed by the recording start times that matched a call. */
    fun durationsFor(context: Context, startTimes: List<Long>): Map<Long, Long> {
        if (startTimes.isEmpty() || !PermissionChecks.isGranted(context, Manifest.permission.READ_CALL_LOG)) return emptyMap()
        val calls = runCatching {
            context.contentResolver.query(
                CallLog.Calls.CONTENT_URI,
                arrayOf(CallLog.Calls.DATE, CallLog.Calls.DURATION),
                "${CallLog.Calls.DATE} BETWEEN ? AND ?",
                arrayOf((startTimes.min() - MATCH_WINDOW_MS).toString(), (startTimes.max() + MATCH_WINDOW_MS).toString()),
                null,
            )?.use { c -> buildList { while (c.moveToNext()) add(c.getLong(0) to c.getLong(1)) } }
        }.getOrNull().orEmpty()
        return startTimes.mapNotNull { start ->
            val call = calls.minByOrNull { abs(it.first - start) } ?: return@mapNotNull null
            if (abs(call.first - start) <= MATCH_WINDOW_MS && call.second > 0) start to call.second else null
        }.toMap()
    }
}
