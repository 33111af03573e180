/*
 * Maps one service answer onto a LicenceRecord for each of three calls: trial, refresh and
 * activation. Each function first stamps lastAttemptAt, then picks a branch by answer.status. Only
 * an ACTIVE answer whose claims are of the matching kind goes through withToken, which stores the
 * token, clears any lock and advances highestIatMs. Lock branches also set lastSyncAt and drop
 * the token. Answers that change nothing leave every field but lastAttemptAt as it was. The
 * functions read no clock and hold no state.
 */
package app.alrenix.licence

/**
 * The state changes a service answer can cause, as pure functions of one answer.
 *
 * Every method returns an updated copy of the record, stamped with the time of the check.
 */
object LicenceTransitions {

    /**
     * What a trial answer may do.
     *
     * `active` stores the token only when its verified claims are of the trial type.
     * `trial_ended` locks at once. Any other answer changes nothing but the check time.
     */
    fun afterTrial(
        record: LicenceRecord,
        answer: ApiAnswer,
        claims: TokenClaims?,
        nowMs: Long,
    ): LicenceRecord {
        val checked = record.copy(lastAttemptAt = nowMs)
        return when (answer.status) {
            ServerStatus.ACTIVE ->
                if (claims != null && claims.isTrial) {
                    // Claims that are not of the trial type fall through to the unchanged record,
                    // so a trial answer cannot store a paid token.
                    checked.withToken(answer.token, claims, nowMs).copy(trialConfirmed = true)
                } else {
                    checked
                }

            // With no untilMs in the answer, the earlier lockUntil is kept; a stored end time
            // stays in place when the answer carries none.
            ServerStatus.TRIAL_ENDED -> checked.copy(
                trialConfirmed = true,
                lock = LicenceLock.TRIAL_ENDED,
                lockUntil = answer.untilMs ?: checked.lockUntil,
                lastSyncAt = nowMs,
                // Drop any stored token while locked.
                token = null,
            )

            else -> checked
        }
    }

    /**
     * What a refresh answer may do to a paid licence.
     *
     * A fresh verified paid token is the only thing that clears a lock. `expired`, revocation and
     * transfer lock the record and drop its token. Any other answer, and an `active` answer whose
     * token does not verify as paid, changes nothing but the check time.
     */
    fun afterRefresh(
        record: LicenceRecord,
        answer: ApiAnswer,
        claims: TokenClaims?,
        nowMs: Long,
    ): LicenceRecord {
        val checked = record.copy(lastAttemptAt = nowMs)
        return when (answer.status) {
            // Trial claims on a refresh answer leave the record unchanged, so a refresh cannot
            // turn a paid licence back into a trial.
            ServerStatus.ACTIVE -> if (claims != null && !claims.isTrial) {
                checked.withToken(answer.token, claims, nowMs).copy(
                    // The answer may update the renewal preference; without one the stored value stays.
                    autoRenew = answer.autoRenew ?: checked.autoRenew,
                )
            } else {
                checked
            }

            // Like the trial lock, an expired lock keeps the stored lockUntil when the answer
            // gives no end time.
            ServerStatus.EXPIRED -> checked.copy(
                lock = LicenceLock.EXPIRED,
                lockUntil = answer.untilMs ?: checked.lockUntil,
                lastSyncAt = nowMs,
                // Drop any stored token while locked.
                token = null,
            )

            // A revoked code and a code the service does not recognise both lock the same way.
            ServerStatus.REVOKED,
            ServerStatus.INVALID_CODE,
            -> checked.copy(
                lock = LicenceLock.REVOKED,
                lockUntil = null,
                lastSyncAt = nowMs,
                // Drop any stored token while locked.
                token = null,
            )

            // A licence moved away from this phone, or bound to another one, locks this phone.
            ServerStatus.TRANSFERRED,
            ServerStatus.BOUND_TO_OTHER_PHONE,
            -> checked.copy(
                lock = LicenceLock.TRANSFERRED,
                lockUntil = null,
                lastSyncAt = nowMs,
                // Drop any stored token while locked.
                token = null,
            )

            else -> checked
        }
    }

    /**
     * What an activation answer may do.
     *
     * Only an `active` answer with a verified paid token stores the token and the code. A failed
     * activation changes nothing but the check time.
     */
    fun afterActivate(
        record: LicenceRecord,
        code: String,
        answer: ApiAnswer,
        claims: TokenClaims?,
        nowMs: Long,
    ): LicenceRecord {
        val checked = record.copy(lastAttemptAt = nowMs)
        return if (answer.status == ServerStatus.ACTIVE && claims != null && !claims.isTrial) {
            // Without an answer, auto-renew carries over only when the same code is activated again.
            checked.withToken(answer.token, claims, nowMs).copy(
                code = code,
                autoRenew = answer.autoRenew ?: (record.autoRenew && record.code == code),
            )
        } else {
            checked
        }
    }

    /**
     * Store a new token, clearing any stale lock.
     */
    private fun LicenceRecord.withToken(
        token: String?,
        claims: TokenClaims,
        nowMs: Long,
    ) = copy(
        token = token,
        lock = null,
        lockUntil = null,
        highestIatMs = maxOf(highestIatMs, claims.issuedAtMs),
        lastSyncAt = nowMs,
    )
}
