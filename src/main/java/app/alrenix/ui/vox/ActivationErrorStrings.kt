/*
 * Turns a failed licence ServerStatus into display text taken from strings the caller resolved up
 * front, so the mapping itself needs no resources. Each status has one field; only
 * TOO_MANY_ATTEMPTS also reads the retry delay.
 */
package app.alrenix.ui.vox

import app.alrenix.licence.ServerStatus

/**
 * Maps a failed [ServerStatus] to a human message, using the strings the caller resolved.
 */
internal class ActivationErrorStrings(
    val format: String,
    val invalidCode: String,
    val bound: String,
    val transferred: String,
    val revoked: String,
    val expired: String,
    val tooMany: String,
    val tooManyMinutes: String,
    val network: String,
    val server: String,
    val unknown: String,
) {
    /** Picks the message for a failed exchange. `retryAfterSec` only matters for TOO_MANY_ATTEMPTS. */
    fun forStatus(status: ServerStatus, retryAfterSec: Long?): String = when (status) {
        ServerStatus.INVALID_CODE -> invalidCode
        ServerStatus.BOUND_TO_OTHER_PHONE -> bound
        ServerStatus.REVOKED -> revoked
        ServerStatus.TRANSFERRED -> transferred
        ServerStatus.EXPIRED -> expired
        ServerStatus.TOO_MANY_ATTEMPTS -> when {
            // Waits from one minute to just under an hour are rounded up to whole minutes, e.g. 61
            // seconds gives (61 + 59) / 60 = 2. A null, shorter or longer wait uses the plain
            // tooMany text.
            retryAfterSec != null && retryAfterSec in 60..3599 ->
                tooManyMinutes.format((retryAfterSec + 59) / 60)
            else -> tooMany
        }
        ServerStatus.NETWORK -> network
        // Both failures share the one server message.
        ServerStatus.SERVER_ERROR, ServerStatus.LICENSING_NOT_CONFIGURED -> server
        ServerStatus.INVALID_INPUT -> format
        // Any other status falls back to the generic message.
        else -> unknown
    }
}
