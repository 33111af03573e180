/*
 * Checks the pure licence rules with fixed millisecond clocks. LicenceEvaluator turns a stored
 * LicenceRecord and optional token claims into a LicenceStatus. LicenceTransitions folds a server
 * answer into the next record. LicenceToken refuses bad tokens before the payload is read, and
 * LicenceRenewal decides offers, reminders, sync spacing and renewal links. Times are multiples of
 * DAY_MS, so each case reads in days. claims builds a paid token by default, valid until day 10
 * with 3 grace days, issued on day 1 and expiring on day 40, under key id k1; each case overrides
 * only what it needs.
 */
package app.alrenix.licence

import app.alrenix.licence.LicenceEvaluator.DAY_MS
import app.alrenix.licence.LicenceStatus.Expired.Reason
import java.time.ZoneOffset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class LicenceRulesTest {
    private fun claims(type: String = "licence", until: Long? = 10 * DAY_MS, grace: Int = 3, lifetime: Boolean = false, iat: Long = DAY_MS, exp: Long = 40 * DAY_MS) =
        TokenClaims(type, "dev", "sub", "cid", Entitlement(until), grace, false, lifetime, iat, exp, "k1")

    @Test
    fun evaluatorWithoutClaims() {
        val fresh = LicenceRecord(firstLaunchAt = 0L)
        // First launch at 0 gives a trial ending on day 30. At day 29.5 half a day remains, which
        // counts as 1 day, and with no claims the trial is provisional.
        assertEquals(LicenceStatus.Trial(30 * DAY_MS, 1, provisional = true), LicenceEvaluator.evaluate(fresh, null, 29 * DAY_MS + DAY_MS / 2))
        // At exactly day 30 the trial has expired, so its end is exclusive.
        assertEquals(LicenceStatus.Expired(Reason.TRIAL, 30 * DAY_MS, null), LicenceEvaluator.evaluate(fresh, null, 30 * DAY_MS))
        // Winding the clock back does not reopen the trial.
        assertTrue(LicenceEvaluator.evaluate(fresh.copy(highestIatMs = 31 * DAY_MS), null, DAY_MS) is LicenceStatus.Expired)
        // A stored code without claims is NotVerified even inside the trial window, and allows()
        // refuses that status.
        assertEquals(LicenceStatus.NotVerified("VOX-1"), LicenceEvaluator.evaluate(fresh.copy(code = "VOX-1"), null, DAY_MS))
        // A TRIAL_ENDED lock takes its end from lockUntil, here 5, no matter when first launch
        // was.
        assertEquals(
            LicenceStatus.Expired(Reason.TRIAL, 5L, null),
            LicenceEvaluator.evaluate(fresh.copy(lock = LicenceLock.TRIAL_ENDED, lockUntil = 5L), null, DAY_MS),
        )
        // A default record, with no code and no first launch given, is NotVerified with no code.
        assertEquals(LicenceStatus.NotVerified(null), LicenceEvaluator.evaluate(LicenceRecord(), null, DAY_MS))
        assertFalse(LicenceEvaluator.allows(LicenceStatus.NotVerified("VOX-1")))
    }

    @Test
    fun evaluatorWithClaims() {
        val record = LicenceRecord(code = "C", firstLaunchAt = 0L)
        val active = LicenceEvaluator.evaluate(record, claims(), 11 * DAY_MS)
        // At day 11 the paid end, day 10, has passed, but 3 grace days run to day 13, so the
        // status is Active in grace and still allowed.
        assertEquals(LicenceStatus.Active(10 * DAY_MS, 13 * DAY_MS, inGrace = true, code = "C"), active)
        assertTrue(LicenceEvaluator.allows(active))
        // Day 13 is the end of grace and already Expired; the paid end of day 10 is kept in the
        // status.
        assertEquals(LicenceStatus.Expired(Reason.PAID, 10 * DAY_MS, "C"), LicenceEvaluator.evaluate(record, claims(), 13 * DAY_MS))
        // A token exp of day 5 ends it by day 6, even though the entitlement runs to day 10.
        assertEquals(LicenceStatus.Expired(Reason.PAID, 10 * DAY_MS, "C"), LicenceEvaluator.evaluate(record, claims(exp = 5 * DAY_MS), 6 * DAY_MS))
        // A lifetime token is still accepted at day 20, long after its until.
        assertEquals(LicenceStatus.Lifetime(false, "C"), LicenceEvaluator.evaluate(record, claims(lifetime = true), 20 * DAY_MS))
        // A server lock wins over valid claims.
        assertEquals(LicenceStatus.Revoked("C"), LicenceEvaluator.evaluate(record.copy(lock = LicenceLock.REVOKED), claims(), 2 * DAY_MS))
        // A trial token implying a start well after first launch is capped at first launch + 30 days.
        val trial = claims(type = "trial", until = null, exp = 40 * DAY_MS)
        // first launch 0 + 30 days = day 30 caps the trial, even though the token's exp is day 40.
        assertEquals(30 * DAY_MS, LicenceEvaluator.trialEnd(record, trial))
        // At day 2 that leaves 28 days, and with claims the trial is no longer provisional.
        assertEquals(LicenceStatus.Trial(30 * DAY_MS, 28, provisional = false), LicenceEvaluator.evaluate(record, trial, 2 * DAY_MS))
    }

    @Test
    fun transitionsStampAndLock() {
        val record = LicenceRecord(firstLaunchAt = 0L, lockUntil = 7L, autoRenew = true, code = "C")
        val active = ApiAnswer(ServerStatus.ACTIVE, token = "t")
        // A trial token on an ACTIVE answer stores the token, confirms the trial and clears
        // lockUntil. It raises highestIatMs to the token's iat of day 1 and stamps both sync and
        // attempt at 100.
        val trial = LicenceTransitions.afterTrial(record, active, claims(type = "trial"), 100L)
        assertEquals(record.copy(token = "t", trialConfirmed = true, lockUntil = null, highestIatMs = DAY_MS, lastSyncAt = 100L, lastAttemptAt = 100L), trial)
        // A paid token on a trial answer, and a trial token on a refresh, only stamp the attempt.
        assertEquals(record.copy(lastAttemptAt = 100L), LicenceTransitions.afterTrial(record, active, claims(), 100L))
        assertEquals(record.copy(lastAttemptAt = 100L), LicenceTransitions.afterRefresh(record, active, claims(type = "trial"), 100L))
        // TRIAL_ENDED turns untilMs 9 into lockUntil; the token passed in is absent from the
        // expected record.
        val ended = LicenceTransitions.afterTrial(record.copy(token = "t"), ApiAnswer(ServerStatus.TRIAL_ENDED, untilMs = 9L), null, 100L)
        assertEquals(record.copy(trialConfirmed = true, lock = LicenceLock.TRIAL_ENDED, lockUntil = 9L, lastSyncAt = 100L, lastAttemptAt = 100L), ended)

        // EXPIRED sets the lock and counts as a sync, and the token passed in is dropped.
        // INVALID_CODE maps to REVOKED and BOUND_TO_OTHER_PHONE to TRANSFERRED.
        val expired = LicenceTransitions.afterRefresh(record.copy(token = "t"), ApiAnswer(ServerStatus.EXPIRED), null, 100L)
        assertEquals(record.copy(lock = LicenceLock.EXPIRED, lastSyncAt = 100L, lastAttemptAt = 100L), expired)
        assertEquals(LicenceLock.REVOKED, LicenceTransitions.afterRefresh(record, ApiAnswer(ServerStatus.INVALID_CODE), null, 1L).lock)
        assertEquals(LicenceLock.TRANSFERRED, LicenceTransitions.afterRefresh(record, ApiAnswer(ServerStatus.BOUND_TO_OTHER_PHONE), null, 1L).lock)
        // A SERVER_ERROR changes nothing but the attempt time.
        assertEquals(record.copy(lastAttemptAt = 1L), LicenceTransitions.afterRefresh(record, ApiAnswer(ServerStatus.SERVER_ERROR), null, 1L))
    }

    @Test
    fun activationStoresOnlyAVerifiedPaidToken() {
        val record = LicenceRecord(code = "OLD", autoRenew = true, lock = LicenceLock.EXPIRED)
        val active = ApiAnswer(ServerStatus.ACTIVE, token = "t")
        // Activating a new code gives a fresh record: the old lock and autoRenew are gone, leaving
        // only token, code, iat and both stamps.
        val bound = LicenceTransitions.afterActivate(record, "NEW", active, claims(), 5L)
        assertEquals(LicenceRecord(token = "t", code = "NEW", highestIatMs = DAY_MS, lastSyncAt = 5L, lastAttemptAt = 5L), bound)
        // Activating the same code again keeps autoRenew.
        assertTrue(LicenceTransitions.afterActivate(record, "OLD", active, claims(), 5L).autoRenew)
        // A trial token, or a REVOKED answer, leaves the record as it was apart from the attempt
        // time.
        assertEquals(record.copy(lastAttemptAt = 5L), LicenceTransitions.afterActivate(record, "NEW", active, claims(type = "trial"), 5L))
        assertEquals(record.copy(lastAttemptAt = 5L), LicenceTransitions.afterActivate(record, "NEW", ApiAnswer(ServerStatus.REVOKED), null, 5L))
    }

    @Test
    fun tokenIsRefusedBeforeItsClaimsAreRead() {
        fun part(json: String) = Base64Url.encode(json.toByteArray())
        val keys = mapOf("k1" to ByteArray(32))
        val payload = part("not json")
        val signature = Base64Url.encode(ByteArray(64))
        // Every case must come back as Invalid; the cast throws if verify returns anything else.
        fun reason(token: String, with: Map<String, ByteArray> = keys) =
            (LicenceToken.verify(token, with, "dev") as LicenceToken.Result.Invalid).reason

        // The payload is not JSON in every case, so each reason must come from the header, key or
        // signature checks before any claims are read.
        assertEquals("not a compact JWS", reason("a.b."))
        assertEquals("alg is not EdDSA", reason("${part("""{"alg":"none"}""")}.$payload.$signature"))
        assertEquals("unknown key", reason("${part("""{"alg":"EdDSA","kid":"k2"}""")}.$payload.$signature"))
        // This header has no kid, yet the failure is about length, so a missing kid gets past the
        // key lookup.
        assertEquals("bad signature length", reason("${part("""{"alg":"EdDSA"}""")}.$payload.${Base64Url.encode(ByteArray(10))}"))
        assertEquals("bad signature", reason("${part("""{"alg":"EdDSA","kid":"k1"}""")}.$payload.$signature"))
        // The app's own pinned keys accept nothing that is not signed by the server.
        assertEquals("bad signature", reason("${part("""{"alg":"EdDSA"}""")}.$payload.$signature", LicenceConfig.pinnedKeys))
    }

    @Test
    fun renewalOffersRemindersAndSpacing() {
        val now = 100 * DAY_MS
        fun active(daysLeft: Int, grace: Boolean = false, auto: Boolean = false) =
            LicenceStatus.Active(now + daysLeft * DAY_MS, now + (daysLeft + 3) * DAY_MS, grace, "C", auto)
        // With 7 days left and no auto-renew the ENDING offer appears. At 8 days it does not, and
        // with auto-renew there is none before grace.
        assertEquals(LicenceRenewal.Offer(LicenceRenewal.Stage.ENDING, now + 7 * DAY_MS, 7, "C"), LicenceRenewal.offer(active(7), now))
        assertNull(LicenceRenewal.offer(active(8), now))
        assertNull(LicenceRenewal.offer(active(3, auto = true), now))
        assertEquals(LicenceRenewal.Stage.GRACE, LicenceRenewal.offer(active(-1, grace = true, auto = true), now)?.stage)
        // An expired paid licence gets an EXPIRED offer; an expired trial gets none.
        assertEquals(LicenceRenewal.Stage.EXPIRED, LicenceRenewal.offer(LicenceStatus.Expired(Reason.PAID, null, "C"), now)?.stage)
        assertNull(LicenceRenewal.offer(LicenceStatus.Expired(Reason.TRIAL, null, null), now))

        val trial = LicenceStatus.Trial(now + 3 * DAY_MS, 3, false)
        // With 3 days of trial left the first reminder is FIRST. Once remembered, nothing is due a
        // day later. Just past 2 days LAST comes, and after that is remembered nothing more is
        // due.
        val first = LicenceRenewal.reminder(trial, now, LicenceRenewal.Reminded(), ZoneOffset.UTC)!!
        assertEquals(LicenceRenewal.ReminderKind.FIRST to true, first.kind to first.trial)
        val sent = LicenceRenewal.remember(LicenceRenewal.Reminded(), first)
        assertNull(LicenceRenewal.reminder(trial, now + DAY_MS, sent, ZoneOffset.UTC))
        val last = LicenceRenewal.reminder(trial, now + 2 * DAY_MS + 1, sent, ZoneOffset.UTC)!!
        assertEquals(LicenceRenewal.ReminderKind.LAST, last.kind)
        assertNull(LicenceRenewal.reminder(trial, now + 2 * DAY_MS + 2, LicenceRenewal.remember(sent, last), ZoneOffset.UTC))
        assertNull(LicenceRenewal.reminder(active(3, auto = true), now, LicenceRenewal.Reminded(), ZoneOffset.UTC))

        val minute = 60_000L
        // Only the middle case, 30 minutes back, is due; 0 and 90 minutes back are not, so syncDue
        // is bounded on both sides against the 15-minute spacing.
        assertFalse(LicenceRenewal.syncDue(now, now - minute, 0L, 15 * minute))
        assertTrue(LicenceRenewal.syncDue(now, now - minute, now - 30 * minute, 15 * minute))
        assertFalse(LicenceRenewal.syncDue(now, now - minute, now - 90 * minute, 15 * minute))
        // The code is trimmed, its inner space becomes +, and it is added as the kod parameter to
        // base and path joined with a single slash. A blank code returns the fallback text
        // instead.
        assertEquals("https://x/renew/?kod=VOX+1", LicenceRenewal.renewUrl("https://x/", "/renew/", " VOX 1 ", "buy"))
        assertEquals("buy", LicenceRenewal.renewUrl("https://x", "/renew/", " ", "buy"))
    }

    @Test
    fun recordingNoticeIsThrottledAndARunningRecordingContinues() {
        // A last time of 0 shows, less than a full day later does not, a full day does, and a now
        // earlier than the last time shows again.
        assertTrue(NoticeThrottle.shouldShow(0L, 5L))
        assertFalse(NoticeThrottle.shouldShow(DAY_MS, 2 * DAY_MS - 1))
        assertTrue(NoticeThrottle.shouldShow(DAY_MS, 2 * DAY_MS))
        assertTrue(NoticeThrottle.shouldShow(DAY_MS, DAY_MS - 1))
        // With a recording already running the decision is CONTINUE_EXISTING and the licence check
        // is never called, since error() would throw. With none running and a failing check, a new
        // recording is refused.
        assertEquals(RecordingLicence.StartDecision.CONTINUE_EXISTING, RecordingLicence.decide(true) { error("not read") })
        assertEquals(RecordingLicence.StartDecision.REFUSE_NEW, RecordingLicence.decide(false) { false })
    }
}
