/*
 * Server lock states, each paired with the string it has in stored JSON.
 */
package app.alrenix.licence

enum class LicenceLock(val wire: String) {
    TRIAL_ENDED("trial_ended"),
    EXPIRED("expired"),
    REVOKED("revoked"),
    TRANSFERRED("transferred"),
    ;

    companion object {
        /**
         * Unknown or null strings map to null, meaning no lock.
         */
        fun fromWire(value: String?): LicenceLock? = values().firstOrNull { it.wire == value }
    }
}
