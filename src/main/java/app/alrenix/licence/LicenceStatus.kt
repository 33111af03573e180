/*
 * Models each licence state as one variant of a sealed interface, so a `when` over a status must
 * handle every case. The variants only carry data and compute nothing themselves.
 */
package app.alrenix.licence

/** Licence state of the app. Pure — no Android involved. */
sealed interface LicenceStatus {
    /** [untilMs] is the end of the (possibly provisional) trial. */
    data class Trial(val untilMs: Long, val daysLeft: Int, val provisional: Boolean) : LicenceStatus

    /**
     * [inGrace] runs to [graceEndsMs].
     */
    data class Active(
        val untilMs: Long,
        val graceEndsMs: Long,
        val inGrace: Boolean,
        val code: String?,
        val autoRenew: Boolean = false,
    ) : LicenceStatus

    /**
     * The untilMs and code fields are nullable, so an expired status can be built without a known
     * end time or code.
     */
    data class Expired(val reason: Reason, val untilMs: Long?, val code: String?) : LicenceStatus {
        enum class Reason { TRIAL, PAID }
    }

    data class Lifetime(val tester: Boolean, val code: String?) : LicenceStatus

    data class Revoked(val code: String?) : LicenceStatus

    data class Transferred(val code: String?) : LicenceStatus

    /** Code was accepted but not confirmed. */
    data class NotVerified(val code: String?) : LicenceStatus
}
