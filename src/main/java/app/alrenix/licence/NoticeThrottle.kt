package app.alrenix.licence

/**
 * The once-a-day ceiling on the recording-blocked notice.
 */
object NoticeThrottle {

    /** One day. */
    const val INTERVAL_MS: Long = 24L * 60 * 60 * 1000

    /**
     * Whether a notice already shown at [lastShownMs] may be shown again at [nowMs].
     *
     * A first ever show (`lastShownMs <= 0`) or a clock that went backwards both allow.
     * A forward clock jump within the interval also allows, and cannot be told apart from a real
     * day passing.
     */
    fun shouldShow(lastShownMs: Long, nowMs: Long): Boolean =
        lastShownMs <= 0L || nowMs < lastShownMs || nowMs - lastShownMs >= INTERVAL_MS
}
