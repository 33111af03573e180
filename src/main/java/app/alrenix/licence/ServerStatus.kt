/*
 * Turns the endpoint's status string and HTTP code into one enum value; a known string wins over
 * the code.
 */
package app.alrenix.licence

/**
 * Every status the activation endpoint can answer with, keyed by its wire string.
 *
 * [NETWORK] and [UNKNOWN] are never taken from a server answer.
 */
enum class ServerStatus(val wire: String) {
    ACTIVE("active"),
    INVALID_INPUT("invalid_input"),
    TRIAL_ENDED("trial_ended"),
    EXPIRED("expired"),
    REVOKED("revoked"),
    INVALID_CODE("invalid_code"),
    BOUND_TO_OTHER_PHONE("bound_to_other_phone"),
    TRANSFERRED("transferred"),
    NOT_ACTIVATED("not_activated"),
    TOO_MANY_ATTEMPTS("too_many_attempts"),
    LICENSING_NOT_CONFIGURED("licensing_not_configured"),
    SERVER_ERROR("server_error"),
    NETWORK("network"),
    UNKNOWN("unknown");

    companion object {
        fun fromWire(value: String?, httpCode: Int): ServerStatus {
            // A null or unmatched value matches nothing, and the strings "network" or "unknown"
            // from a server are ignored here.
            ServerStatus.entries.firstOrNull { it.wire == value && it != NETWORK && it != UNKNOWN }
                ?.let { return it }
            // An unrecognised status falls back on the HTTP code.
            return when {
                // For example, "bogus" with 503 gives SERVER_ERROR, with 429 gives
                // TOO_MANY_ATTEMPTS, and with 200 gives UNKNOWN.
                httpCode >= 500 -> SERVER_ERROR
                httpCode == 429 -> TOO_MANY_ATTEMPTS
                else -> UNKNOWN
            }
        }
    }
}
