/*
 * Retries the daemon's caller-name lookup on a fixed schedule while the recording runs, storing
 * the first name found in VoipRecordingCoordinator.lateCaller.
 */
package app.alrenix.services.recording

import app.alrenix.server.RecorderConnection
import app.alrenix.utils.AppLogger

import kotlinx.coroutines.delay

/**
 * Asks the daemon for the caller name again at each of [VoipLateCaller.RETRY_DELAYS_MS] while the
 * recording runs, until one is found.
 */
internal suspend fun askAgainForCaller(callPackage: String) {
    var atMillis = 0L
    for (at in VoipLateCaller.RETRY_DELAYS_MS) {
        // The delays are offsets from the first wait, so only the gap between them is slept:
        // offsets 5000 and 15000 give waits of 5000 then 10000 ms.
        delay(at - atMillis)
        atMillis = at
        if (!VoipRecordingCoordinator.recording) return
        val service = RecorderConnection.service ?: return
        // A thrown lookup counts as no name, and the loop waits for the next offset.
        val name = runCatching { service.voipCallerName(callPackage) }.getOrNull()
        if (name != null) {
            VoipRecordingCoordinator.lateCaller = name
            AppLogger.i("CV:VoipRec", "Caller name found ${atMillis / 1_000} s into the call")
            return
        }
    }
    AppLogger.i(
            "CV:VoipRec",
            "No caller name on the call notification after ${atMillis / 1_000} s; the recording stays nameless",
    )
}
