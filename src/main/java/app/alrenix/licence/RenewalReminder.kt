/*
 * Decides whether a renewal or trial-end reminder is due and shows it as one notification. check
 * reads the stored reminder state from private preferences and asks LicenceRenewal which reminder
 * applies. It calls post to build and show it, then saves the state that LicenceRenewal.remember
 * returns, so the next check passes it back as already. openRenewal stamps the time the page was
 * opened, and renewalOpenedAt reads that time back from the same preferences file.
 */
package app.alrenix.licence

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import app.alrenix.R
import app.alrenix.system.permissions.PermissionChecks
import app.alrenix.utils.AppLogger
import java.time.ZoneId

/**
 * Renewal and trial reminders, posted as a notification.
 *
 * A notification that fails, or a missing notification permission, must not take
 * anything else down; failures are only logged.
 */
object RenewalReminder {

    private const val TAG = "CV:Licence"
    /**
     * One preferences file holds both the reminder state used by check and the timestamp written
     * by openRenewal.
     */
    private const val PREFS = "licence_renewal"
    /**
     * With KEY_LAST, this stores the pair that becomes LicenceRenewal.Reminded; both read as 0
     * until first written.
     */
    private const val KEY_FIRST = "first_reminded_end"
    private const val KEY_LAST = "last_reminded_end"
    private const val KEY_OPENED = "renewal_opened_at"
    /**
     * A fixed id, so a newer reminder replaces the one shown and cancel removes whichever is
     * showing.
     */
    private const val NOTIFICATION_ID = 4761

    /**
     * Posts the reminder if one is due. Cancels a shown reminder when licensing is
     * off or the reminder window is not open; does nothing when no reminder is due
     * or the notification permission is missing.
     */
    fun check(context: Context, status: LicenceStatus, nowMs: Long = System.currentTimeMillis()) {
        // return@runCatching leaves only this lambda; any exception ends up in onFailure, which
        // logs just the exception class name.
        runCatching {
            // Leaving the window clears a stale notification even when nothing new is due.
            if (!LicenceConfig.required || !LicenceRenewal.inReminderWindow(status, nowMs)) {
                cancel(context)
                return@runCatching
            }
            val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val already = LicenceRenewal.Reminded(
                prefs.getLong(KEY_FIRST, 0L),
                prefs.getLong(KEY_LAST, 0L),
            )
            val reminder = LicenceRenewal.reminder(
                status, nowMs, already, ZoneId.systemDefault(),
            ) ?: return@runCatching
            // The permission is checked only after a reminder is chosen; when it is missing,
            // nothing is saved, so a later check passes the same already values again.
            if (!PermissionChecks.hasNotificationPermission(context)) return@runCatching

            // Posting comes before saving, so if post throws, the state stays unsaved and the
            // failure is logged.
            post(context, reminder)
            val next = LicenceRenewal.remember(already, reminder)
            prefs.edit()
                .putLong(KEY_FIRST, next.firstForEndMs)
                .putLong(KEY_LAST, next.lastForEndMs)
                .apply()
            AppLogger.i(TAG, "Renewal reminder ${reminder.kind}, ${reminder.daysLeft} day(s) left")
        }.onFailure { AppLogger.w(TAG, "Renewal reminder failed: ${it.javaClass.simpleName}") }
    }

    /**
     * Failures here are swallowed without logging.
     */
    fun cancel(context: Context) {
        runCatching { NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID) }
    }

    /** When the user last opened the renewal page, epoch millis, or 0. */
    fun renewalOpenedAt(context: Context): Long =
        runCatching {
            // Any failure reading preferences yields 0, the same as never opened.
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getLong(KEY_OPENED, 0L)
        }.getOrDefault(0L)

    /** Opens the renewal page for the given code and records when it was opened. */
    fun openRenewal(context: Context, code: String?) {
        // When purchase links are not allowed, neither the timestamp nor the page is touched.
        if (!PurchaseLinks.allowed) return
        runCatching {
            // The timestamp is written before starting the activity, so it is recorded even when
            // no app can open the page.
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putLong(KEY_OPENED, System.currentTimeMillis())
                .apply()
        }
        runCatching {
            // FLAG_ACTIVITY_NEW_TASK lets this start from a context that is not an Activity.
            context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(LicenceConfig.renewUrl(context, code)))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        }.onFailure {
            AppLogger.w(TAG, "Could not open the renewal page: ${it.javaClass.simpleName}")
        }
    }

    private fun post(context: Context, reminder: LicenceRenewal.Reminder) {
        // Trial cases are checked first, so a trial never gets a renew title. A FIRST reminder
        // uses a plural with daysLeft as both count and argument, for example trial, FIRST, 3
        // gives trial_reminder_title_days with 3; later reminders say today when endsToday, else
        // tomorrow.
        val title = when {
            reminder.trial && reminder.kind == LicenceRenewal.ReminderKind.FIRST ->
                context.resources.getQuantityString(
                    R.plurals.trial_reminder_title_days,
                    reminder.daysLeft,
                    reminder.daysLeft,
                )
            reminder.trial && reminder.endsToday ->
                context.getString(R.string.trial_reminder_title_today)
            reminder.trial -> context.getString(R.string.trial_reminder_title_tomorrow)
            reminder.kind == LicenceRenewal.ReminderKind.FIRST ->
                context.resources.getQuantityString(
                    R.plurals.renew_reminder_title_days,
                    reminder.daysLeft,
                    reminder.daysLeft,
                )
            reminder.endsToday -> context.getString(R.string.renew_reminder_title_today)
            else -> context.getString(R.string.renew_reminder_title_tomorrow)
        }
        val text = context.getString(
            if (reminder.trial) R.string.trial_reminder_text else R.string.renew_reminder_text,
        )
        // The channel comes from RecordingLicence; tapping opens the licence screen and dismisses
        // the notification.
        val notification = NotificationCompat.Builder(
            context, RecordingLicence.licenceChannel(context),
        )
            .setSmallIcon(android.R.drawable.stat_sys_warning)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setContentIntent(RecordingLicence.openLicenceScreen(context))
            .setAutoCancel(true)
            .build()
        NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, notification)
    }
}
