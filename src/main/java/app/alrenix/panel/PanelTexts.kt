/*
 * Turns panel API failures and pairing state into short lines for the employee, in the app's own
 * language. forError checks the server's error code first, then the HTTP status, then the cleaned
 * server message. forPairing handles a few cases of its own before falling back to forError. Every
 * text is resolved through text on each read, and clean folds server messages into one bounded
 * line.
 */
package app.alrenix.panel

import android.content.Context
import app.alrenix.R
import app.alrenix.i18n.AppLanguage

/**
 * Maps a [PanelApiException] to one short line for the employee. A raw server message is cleaned
 * before it is shown.
 */
class PanelTexts(context: Context) {

    /**
     * Only the application context is kept, so holding this object does not keep an activity
     * alive.
     */
    private val app = context.applicationContext

    /**
     * Unpacks the exception into status, code and message for the overload below.
     */
    fun forError(error: PanelApiException): String =
        forError(error.httpStatus, error.code, error.serverMessage)

    /**
     * Known codes get their own text; otherwise the HTTP status decides, and a client-side rejection
     * shows the cleaned server message, or a generic line with the status when there is none.
     */
    fun forError(status: Int, code: String, serverMessage: String? = null): String = when (code) {
        PanelApiException.DEVICE_REVOKED -> revoked
        PanelApiException.DRIVE_QUOTA_EXCEEDED -> driveFull
        PanelApiException.UPLOADS_DISABLED -> uploadsDisabled
        PanelApiException.STORAGE_NOT_CONNECTED -> storageNotConnected
        PanelApiException.TOO_MANY_ATTEMPTS -> tooManyAttempts
        PanelApiException.EXPIRED_CODE -> expiredCode
        PanelApiException.INVALID_CODE -> invalidCode
        PanelApiException.CODE_USED -> codeUsed
        PanelApiException.FILE_TOO_LARGE -> fileTooLarge
        PanelApiException.INVALID_RESPONSE -> invalidResponse
        PanelApiException.UPLOAD_INCOMPLETE -> uploadUnconfirmed
        else -> when {
            // Codes are matched before statuses, so a 401 that carries code "file_too_large" shows
            // fileTooLarge rather than revoked.
            status == 401 -> revoked
            status == 413 -> fileTooLarge
            // Covers 429 and every 5xx status, e.g. 503, before any server message is considered.
            status == 429 || status >= 500 -> serverBusy
            // The message is empty when null or only whitespace. For example, status 400 with "
            // Bad\n request " shows "Bad request", while status 403 with no message falls through
            // to the rejected line formatted with 403.
            clean(serverMessage).isNotEmpty() -> clean(serverMessage)
            else -> text(R.string.company_error_rejected, status)
        }
    }

    /** Pairing errors: rate limits and transient or malformed responses get pairing-specific texts. */
    fun forPairing(error: PanelApiException): String = when {
        // Checked before the transient test, so a 429 always reads as too many attempts.
        error.code == PanelApiException.TOO_MANY_ATTEMPTS || error.httpStatus == 429 -> tooManyAttempts
        // Any other case goes to forError, so e.g. "expired_code" still maps to expiredCode.
        error.isTransient || error.code == PanelApiException.INVALID_RESPONSE -> pairServer
        else -> forError(error)
    }

    /** Resolves the string in the app's chosen language rather than the system locale. */
    private fun text(id: Int, vararg args: Any): String =
        AppLanguage.localized(app).getString(id, *args)

    /**
     * These are getters rather than stored values, so each read resolves the string again and
     * picks up a language change made after construction.
     */
    val network get() = text(R.string.company_error_network)
    val serverBusy get() = text(R.string.company_error_server_busy)

    val storageNotConnected get() = text(R.string.company_error_storage_not_connected)
    val uploadsDisabled get() = text(R.string.company_error_uploads_disabled)

    val driveFull get() = text(R.string.company_error_drive_full)
    val fileTooLarge get() = text(R.string.company_error_file_too_large)
    /**
     * Fills the limit into the string's argument, e.g. 25 for a 25 MB cap.
     */
    fun tooLarge(limitMb: Int) = text(R.string.company_error_file_too_large_mb, limitMb)

    val fileMissing get() = text(R.string.company_error_file_missing)
    val fileEmpty get() = text(R.string.company_error_file_empty)
    val fileUnreadable get() = text(R.string.company_error_file_unreadable)

    val uploadFailed get() = text(R.string.company_error_upload_failed)
    val uploadUnconfirmed get() = text(R.string.company_error_upload_unconfirmed)
    val invalidResponse get() = text(R.string.company_error_invalid_response)
    val unexpected get() = text(R.string.company_error_unexpected)

    val revoked get() = text(R.string.company_error_revoked)
    val sessionLost get() = text(R.string.company_error_session_lost)

    val codeFormat get() = text(R.string.company_error_code_format)
    val invalidCode get() = text(R.string.company_error_invalid_code)
    val expiredCode get() = text(R.string.company_error_expired_code)
    val codeUsed get() = text(R.string.company_error_code_used)
    val tooManyAttempts get() = text(R.string.company_error_too_many_attempts)

    val pairNetwork get() = text(R.string.company_error_pair_network)
    val pairServer get() = text(R.string.company_error_pair_server)
    val pairSaveFailed get() = text(R.string.company_error_pair_save_failed)

    // The status line of the company account screen.
    val notPaired get() = text(R.string.company_state_off)
    val disconnected get() = text(R.string.company_disconnected)
    val activityOn get() = text(R.string.company_note_connected)
    val statusUnavailable get() = text(R.string.company_status_unavailable)
    val panelRejected get() = text(R.string.company_status_rejected)
    val statusFailed get() = text(R.string.company_error_unexpected)

    val title get() = text(R.string.company_title)
    val revokedTitle get() = text(R.string.company_revoked_title)

    /**
     * The settings-row summary: whether this device is paired and, when it is, the organisation name.
     */
    fun connectionState(paired: Boolean, orgName: String): String = when {
        // Pairing is checked first, so orgName is ignored when the device is not paired.
        !paired -> text(R.string.company_state_off)
        // A whitespace-only name counts as blank. A real name is shown trimmed, e.g. "  North
        // Office " becomes "North Office".
        orgName.isBlank() -> text(R.string.company_state_on_unnamed)
        else -> text(R.string.company_state_on, orgName.trim())
    }

    /**
     * Lives in the companion so it can be called without a context, e.g. "a — b\n\tc" becomes "a -
     * b c".
     */
    companion object {
        /**
         * Folds a server line into one short line: '—' becomes '-', whitespace runs collapse to one
         * space, and the result is trimmed and cut to 300 characters.
         */
        fun clean(value: String?): String =
            (value ?: "")
                .replace('—', '-')
                .replace(Regex("\\s+"), " ").trim().take(300)
    }
}
