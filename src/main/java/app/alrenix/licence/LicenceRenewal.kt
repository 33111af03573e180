/*
 * Decides, from a licence status and a caller-supplied time, whether to show a renewal banner,
 * which reminder to send, whether a sync is due, and which renewal link to open. offer maps the
 * status to a banner Stage. reminder uses reminderEnd and inReminderWindow to choose FIRST or
 * LAST. The caller stores the result through remember and passes the Reminded pair back next time,
 * and that pair is the only state. syncDue shortens the sync spacing for an hour after a renewal
 * page was opened. No method reads a clock itself.
 */
package app.alrenix.licence

import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.time.Instant
import java.time.ZoneId
import kotlin.math.abs

/**
 * Licence renewal offers and reminders - the pure core. This decides WHETHER to ask
 * and WITH WHAT; ASKING (the banner and the sheet) is the host's job.
 *
 *  - a licence nearing its end and not auto-renewing -> Stage.ENDING;
 *  - the grace window after it lapsed -> Stage.GRACE;
 *  - a PAID licence that ran out -> Stage.EXPIRED;
 *  - a free trial -> no offer.
 */
object LicenceRenewal {

    /** Start offering once at most this many days remain. */
    const val OFFER_DAYS = 7

    /**
     * How far ahead of the end the reminders fire: the first within this many days
     * of the end, the last within this many.
     */
    const val FIRST_REMINDER_DAYS = 7
    /**
     * Together these split the window: more than one day up to seven days before the end gives
     * FIRST, and one day or less (but not yet ended) gives LAST.
     */
    const val LAST_REMINDER_DAYS = 1

    /** The sync spacing while a renewal page was recently opened. */
    const val RETURN_MIN_INTERVAL_MS = 10_000L

    /** How long after launching a renewal page the short spacing stays in force. */
    const val RETURN_WINDOW_MS = 60 * 60_000L

    /**
     * A fixed 24-hour span, so day counts here are elapsed time, not calendar days; only endsToday
     * looks at the calendar.
     */
    private const val DAY_MS = 86_400_000L

    /** Tolerance within which two ends count as the same end. */
    private const val SAME_END_SLACK_MS = 2 * 60 * 60_000L

    /** What the banner asks. */
    enum class Stage { ENDING, GRACE, EXPIRED }

    /**
     * For GRACE, endMs is the licence end while daysLeft counts to the grace end; for EXPIRED,
     * daysLeft is always 0.
     */
    data class Offer(
        val stage: Stage,
        val endMs: Long?,
        val daysLeft: Int,
        /** The licence code, for the renewal link. */
        val code: String?,
    )

    /**
     * What to offer now; null = say nothing. Trials and auto-renewing licences get
     * no offer.
     */
    fun offer(status: LicenceStatus, nowMs: Long): Offer? {
        return when (status) {
            is LicenceStatus.Active -> when {
                // Grace is tested before autoRenew, so a lapsed auto-renewing licence still gets
                // the GRACE offer.
                status.inGrace ->
                    Offer(Stage.GRACE, status.untilMs, LicenceEvaluator.daysLeft(status.graceEndsMs, nowMs), status.code)
                status.autoRenew -> null // a chosen auto-renew needs no nagging
                // Inclusive bound: exactly 7 days left still offers. An end already passed on a
                // non-grace Active licence also matches, and coerceAtLeast shows it as 1 day.
                status.untilMs - nowMs <= OFFER_DAYS * DAY_MS ->
                    Offer(Stage.ENDING, status.untilMs, LicenceEvaluator.daysLeft(status.untilMs, nowMs).coerceAtLeast(1), status.code)
                else -> null
            }
            // Only a PAID licence that ran out gets the lockout offer.
            is LicenceStatus.Expired ->
                if (status.reason == LicenceStatus.Expired.Reason.PAID)
                    Offer(Stage.EXPIRED, status.untilMs, 0, status.code)
                else null
            else -> null
        }
    }

    /**
     * Whether a trial or a non-renewing licence ends within the next
     * [FIRST_REMINDER_DAYS] days.
     */
    fun inReminderWindow(status: LicenceStatus, nowMs: Long): Boolean {
        val end = reminderEnd(status) ?: return false
        // The range starts at 1 ms, so an end at or before nowMs is outside the window. For
        // example, an end 2 days away is inside, and an end 8 days away is outside.
        return (end - nowMs) in 1..(FIRST_REMINDER_DAYS * DAY_MS)
    }

    /**
     * The end a trial or a lapsing paid licence reminds for; none in grace or with
     * auto-renew.
     */
    private fun reminderEnd(status: LicenceStatus): Long? = when {
        status is LicenceStatus.Trial -> status.untilMs
        status is LicenceStatus.Active && !status.inGrace && !status.autoRenew -> status.untilMs
        else -> null
    }

    /**
     * The reminder to send now, or null: inside the window and not yet sent for this
     * end (within the [sameEnd] tolerance). Within [LAST_REMINDER_DAYS] of the end the
     * LAST one; before that the FIRST one, unless either was already sent for this end.
     */
    fun reminder(status: LicenceStatus, nowMs: Long, reminded: Reminded, zone: ZoneId): Reminder? {
        if (!inReminderWindow(status, nowMs)) return null
        val end = reminderEnd(status) ?: return null
        val trial = status is LicenceStatus.Trial
        // Hours before the end, the day count still reads 1, never 0.
        val days = LicenceEvaluator.daysLeft(end, nowMs).coerceAtLeast(1)
        // Example: with the end 20 hours away, LAST is chosen; with it 3 days away, FIRST is
        // chosen.
        return if (end - nowMs <= LAST_REMINDER_DAYS * DAY_MS) {
            if (sameEnd(reminded.lastForEndMs, end)) null
            else Reminder(ReminderKind.LAST, end, days, sameDay(end, nowMs, zone), trial)
        } else {
            // FIRST is also suppressed after LAST went out for this end, so the two never arrive
            // out of order.
            if (sameEnd(reminded.firstForEndMs, end) || sameEnd(reminded.lastForEndMs, end)) null
            else Reminder(ReminderKind.FIRST, end, days, false, trial)
        }
    }

    /** Both persisted "already sent" markers - [remember] returns the updated pair. */
    data class Reminded(val firstForEndMs: Long = 0L, val lastForEndMs: Long = 0L)

    /**
     * The sent-markers after [reminder] went out: its end is recorded in the marker of
     * its kind, the other marker is kept.
     */
    fun remember(reminded: Reminded, reminder: Reminder): Reminded = when (reminder.kind) {
        /**
         * copy leaves the other marker untouched, so both kinds can be on record for the same end.
         */
        ReminderKind.FIRST -> reminded.copy(firstForEndMs = reminder.endMs)
        ReminderKind.LAST -> reminded.copy(lastForEndMs = reminder.endMs)
    }

    enum class ReminderKind { FIRST, LAST }

    data class Reminder(
        val kind: ReminderKind,
        val endMs: Long,
        /** At least 1. */
        val daysLeft: Int,
        /** True when the end falls on the current day in the given zone. */
        val endsToday: Boolean,
        /** True for a trial ending. */
        val trial: Boolean = false,
    )

    /**
     * Is a reported end "the same end" as the one already remembered? An unset
     * marker (0) never matches; two hours is the whole tolerance band.
     */
    private fun sameEnd(remindedMs: Long, endMs: Long): Boolean =
        remindedMs > 0 && abs(remindedMs - endMs) <= SAME_END_SLACK_MS

    /**
     * Compares local dates, not elapsed time: an end at 23:30 seen at 09:00 the same day is true,
     * while an end at 00:30 the next day is false.
     */
    private fun sameDay(aMs: Long, bMs: Long, zone: ZoneId): Boolean =
        Instant.ofEpochMilli(aMs).atZone(zone).toLocalDate() ==
            Instant.ofEpochMilli(bMs).atZone(zone).toLocalDate()

    /**
     * Whether a sync is due: within [RETURN_WINDOW_MS] after a renewal page was
     * opened the short [RETURN_MIN_INTERVAL_MS] spacing applies, [normalMinMs]
     * otherwise.
     */
    fun syncDue(nowMs: Long, lastAttemptMs: Long, renewalOpenedMs: Long, normalMinMs: Long): Boolean {
        // A zero marker means no page was opened, and a future timestamp never starts the window.
        // Example: opened 30 minutes ago gives 10 s spacing; opened 90 minutes ago gives
        // normalMinMs.
        val inRenewalWindow = renewalOpenedMs > 0 && nowMs >= renewalOpenedMs &&
            nowMs - renewalOpenedMs < RETURN_WINDOW_MS
        val minInterval = if (inRenewalWindow) RETURN_MIN_INTERVAL_MS else normalMinMs
        // With lastAttemptMs at 0, a sync is due whenever nowMs is at least the interval.
        return nowMs - lastAttemptMs >= minInterval
    }

    /**
     * The renewal link: the trimmed licence code as `?kod=` on the renewal page.
     * Without a code (null or blank) the [buyUrl] is the fallback.
     */
    @Throws(UnsupportedEncodingException::class)
    fun renewUrl(baseUrl: String, renewPath: String, code: String?, buyUrl: String): String {
        // A code of only spaces counts as absent and returns buyUrl unchanged.
        val c = code?.trim()?.takeIf { it.isNotEmpty() } ?: return buyUrl
        // Trailing slashes on baseUrl are stripped, so the separator must come from renewPath.
        // URLEncoder form-encodes the code, turning spaces into '+'.
        return baseUrl.trimEnd('/') + renewPath + "?kod=" + URLEncoder.encode(c, "UTF-8")
    }
}
