/*
 * Turns a stored licence record and optional decoded token claims into a LicenceStatus for a given
 * clock value, with no side effects. evaluate first moves the clock forward to the highest issue
 * time seen, then applies hard server locks. With claims it hands off to fromClaims, which uses
 * trialEnd for trial tokens; without claims it falls back to stored expiry locks, the entered code
 * and an offline trial anchored at first launch. allows and daysLeft are small helpers for gating
 * recording and showing remaining days.
 */
package app.alrenix.licence

import kotlin.math.ceil

/**
 * Pure, time-injected licence status evaluation.
 */
object LicenceEvaluator {

    /** Length of the free trial (30 days). */
    const val TRIAL_MS: Long = 30L * 24 * 60 * 60 * 1000

    /**
     * Clock-skew tolerance when comparing the token's implied trial start with this
     * device's first launch.
     */
    private const val PROVISIONAL_SLACK_MS: Long = 60L * 60 * 1000

    /**
     * Only Trial, Active (including its grace window) and Lifetime permit recording; NotVerified,
     * Expired, Revoked and Transferred all refuse.
     */
    fun allows(status: LicenceStatus): Boolean =
        status is LicenceStatus.Trial || status is LicenceStatus.Active || status is LicenceStatus.Lifetime

    /** Whole days remaining from [nowMs] to [endMs], rounded up; 0 once past. */
    fun daysLeft(endMs: Long, nowMs: Long): Int =
        if (endMs <= nowMs) 0 else ceil((endMs - nowMs) / DAY_MS.toDouble()).toInt()

    fun evaluate(record: LicenceRecord, claims: TokenClaims?, nowMs: Long): LicenceStatus {
        // Evaluation never runs earlier than any token issue time seen, so winding the device
        // clock back does not move it earlier; e.g. nowMs 1,000, highestIatMs 5,000 and issuedAtMs
        // 3,000 give effectiveNow 5,000.
        val effectiveNow = maxOf(nowMs, record.highestIatMs, claims?.issuedAtMs ?: 0L)
        val code = record.code

        // A server lock forces the state until resolved, whatever the claims say.
        when (record.lock) {
            LicenceLock.REVOKED -> return LicenceStatus.Revoked(code)
            LicenceLock.TRANSFERRED -> return LicenceStatus.Transferred(code)
            else -> Unit
        }

        // Claims take precedence over the TRIAL_ENDED and EXPIRED locks, which are only consulted
        // below when no claims are supplied.
        if (claims != null) return fromClaims(record, claims, effectiveNow)

        // Without claims, a stored expiry lock still blocks.
        when (record.lock) {
            LicenceLock.TRIAL_ENDED ->
                return LicenceStatus.Expired(LicenceStatus.Expired.Reason.TRIAL, record.lockUntil, code)
            LicenceLock.EXPIRED ->
                return LicenceStatus.Expired(LicenceStatus.Expired.Reason.PAID, record.lockUntil, code)
            else -> Unit
        }

        // A typed code the server has not (or can no longer) confirm is not a licence.
        if (code != null) return LicenceStatus.NotVerified(code)

        // Unconfirmed offline trial, anchored to this device's first launch.
        val start = record.firstLaunchAt
        // Example: firstLaunchAt 0 and effectiveNow 29.5 days give Trial ending at 30 days with
        // daysLeft 1 (0.5 rounded up); at exactly 30 days the result is Expired.
        if (start != null) {
            val end = start + TRIAL_MS
            return if (effectiveNow < end)
                LicenceStatus.Trial(end, daysLeft(end, effectiveNow), provisional = true)
            else LicenceStatus.Expired(LicenceStatus.Expired.Reason.TRIAL, end, null)
        }

        // Fresh, unverified install.
        return LicenceStatus.NotVerified(null)
    }

    private fun fromClaims(
        record: LicenceRecord,
        claims: TokenClaims,
        now: Long,
    ): LicenceStatus {
        val code = record.code
        // A trial token's end comes from trialEnd, so it may be capped by this device's first
        // launch; the Expired result still carries the entered code.
        if (claims.isTrial) {
            val end = trialEnd(record, claims)
            return if (now < end) {
                LicenceStatus.Trial(end, daysLeft(end, now), provisional = false)
            } else {
                LicenceStatus.Expired(LicenceStatus.Expired.Reason.TRIAL, end, code)
            }
        }

        val recording = claims.recording
        // A token without a recording entitlement, or one used at or after its own expiry, yields
        // a paid Expired, keeping the recording end date when there is one.
        if (recording == null || now >= claims.expiresAtMs) {
            return LicenceStatus.Expired(LicenceStatus.Expired.Reason.PAID, recording?.untilMs, code)
        }

        val until = recording.untilMs
        // A lifetime flag or a recording entitlement with no end date both count as Lifetime, so
        // no grace window applies.
        if (claims.lifetime || until == null) {
            return LicenceStatus.Lifetime(tester = claims.tester, code)
        }

        // Example: until at day 10 and graceDays 3 give graceEnd day 13; now at day 11 is Active
        // with inGrace true, and now at day 13 is Expired dated day 10.
        val graceEnd = until + claims.graceDays * DAY_MS
        return if (now < graceEnd) {
            LicenceStatus.Active(
                untilMs = until,
                graceEndsMs = graceEnd,
                inGrace = now >= until,
                code = code,
                autoRenew = record.autoRenew,
            )
        } else {
            LicenceStatus.Expired(LicenceStatus.Expired.Reason.PAID, until, code)
        }
    }

    /**
     * The trial end from the token (recording end, never past the token expiry). When
     * the token's implied trial start lies more than [PROVISIONAL_SLACK_MS] after this
     * device's first launch, the end is capped at first launch + [TRIAL_MS].
     */
    fun trialEnd(record: LicenceRecord, claims: TokenClaims): Long {
        // Without a recording entitlement the trial runs to the token expiry, and a recording end
        // later than the expiry is cut back to it.
        val until = claims.recording?.untilMs ?: claims.expiresAtMs
        val tokenEnd = minOf(until, claims.expiresAtMs)
        val localFirst = record.firstLaunchAt ?: return tokenEnd
        val localCeiling = localFirst + TRIAL_MS
        val tokenStart = tokenEnd - TRIAL_MS
        // Example: first launch 0 and tokenEnd 40 days put tokenStart at day 10, more than an hour
        // after first launch, so the end becomes min(40, 30) = 30 days; a tokenStart within the
        // hour keeps tokenEnd.
        return if (tokenStart - localFirst > PROVISIONAL_SLACK_MS) minOf(tokenEnd, localCeiling) else tokenEnd
    }

    /**
     * Shared by daysLeft and the grace calculation in fromClaims.
     */
    const val DAY_MS: Long = 24L * 60 * 60 * 1000
}
