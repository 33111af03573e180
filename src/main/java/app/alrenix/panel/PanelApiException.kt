/*
 * Carries a failed panel response as an IOException with the HTTP status, the panel's error code
 * and an optional cleaned server message. The boolean properties classify it. Some go by status
 * alone: 401 means revoked, and 408, 429 or any 5xx means transient. Others go by code, and too
 * large is 413 or FILE_TOO_LARGE. from builds one from a JSON body, and requireString raises one
 * with status 200 when a success body lacks a field.
 */
package app.alrenix.panel

import java.io.IOException
import org.json.JSONObject

/**
 * A failure that carries the panel's own error code.
 */
class PanelApiException(
    val httpStatus: Int,
    val code: String,
    val serverMessage: String? = null,
) : IOException("The company account refused the request") {

    /** The device token is no longer valid. */
    val isRevoked: Boolean get() = httpStatus == 401

    /**
     * The company account will not take uploads until something is fixed there.
     */
    val isBlocked: Boolean
        get() = code == STORAGE_NOT_CONNECTED || code == UPLOADS_DISABLED

    /**
     * This recording is larger than the company account accepts.
     */
    val isTooLarge: Boolean get() = httpStatus == 413 || code == FILE_TOO_LARGE

    /** The panel reported the upload as incomplete. */
    val isUploadIncomplete: Boolean get() = code == UPLOAD_INCOMPLETE

    /** Worth retrying without user action. */
    val isTransient: Boolean get() = httpStatus >= 500 || httpStatus == 429 || httpStatus == 408

    companion object {
        const val STORAGE_NOT_CONNECTED = "storage_not_connected"
        const val UPLOADS_DISABLED = "uploads_disabled"
        const val FILE_TOO_LARGE = "file_too_large"
        const val UPLOAD_INCOMPLETE = "upload_incomplete"
        const val DRIVE_QUOTA_EXCEEDED = "drive_quota_exceeded"
        const val DEVICE_REVOKED = "device_revoked"
        const val INVALID_RESPONSE = "invalid_response"

        // Pairing.
        const val INVALID_CODE = "invalid_code"
        const val EXPIRED_CODE = "expired_code"
        const val CODE_USED = "code_used"
        const val TOO_MANY_ATTEMPTS = "too_many_attempts"

        /** Builds an exception from the panel's `{ error, message }` envelope. */
        fun from(status: Int, json: JSONObject): PanelApiException {
            // A missing, null or blank error field falls back to a synthetic code, so a 503 with
            // no error becomes http_503.
            val code = if (json.isNull("error")) "" else json.optString("error")
            // A message that cleans to empty is stored as null.
            val message = if (json.isNull("message")) null else json.optString("message")
            return PanelApiException(
                httpStatus = status,
                code = code.ifBlank { "http_$status" },
                serverMessage = PanelTexts.clean(message).ifEmpty { null },
            )
        }
    }
}
