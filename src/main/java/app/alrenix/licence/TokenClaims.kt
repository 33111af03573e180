/*
 * Holds the claims decoded from one token, with their issue and expiry times in epoch millis.
 */
package app.alrenix.licence

/**
 * Claims carried by a licence or trial token.
 */
data class TokenClaims(
    val type: String,
    val device: String,
    val subject: String?,
    val codeId: String?,
    val recording: Entitlement?,
    val graceDays: Int,
    val tester: Boolean,
    val lifetime: Boolean,
    val issuedAtMs: Long,
    val expiresAtMs: Long,
    val keyId: String?,
) {
    /**
     * This is an exact match, so any other type, including TYPE_LICENCE, is not a trial.
     */
    val isTrial: Boolean get() = type == TYPE_TRIAL

    companion object {
        const val TYPE_TRIAL = "trial"
        const val TYPE_LICENCE = "licence"
    }
}
