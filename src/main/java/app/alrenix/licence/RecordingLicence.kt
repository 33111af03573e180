/*
 * Gates the start of a new recording on the licence state and posts a throttled notice when a
 * start is refused. check wraps decide with LicenceGate.allowsRecording as the licence lambda. On
 * REFUSE_NEW it logs the source and calls notifyPaused inside runCatching. notifyPaused reads the
 * last-shown time from its own preferences file and consults NoticeThrottle. It then checks
 * notification permission, withdraws the renewal reminder and posts. It stores the time only after
 * posting, so a skipped or failed post leaves the throttle as it was. The channel and
 * PendingIntent helpers are internal to the module.
 */
package app.alrenix.licence

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import app.alrenix.MainActivity
import app.alrenix.R
import app.alrenix.system.permissions.PermissionChecks
import app.alrenix.ui.navigation.NotificationDestination
import app.alrenix.utils.AppLogger

/**
 * Applies the recording-licence start gate.
 *
 * When [check] refuses a new recording, it also leaves a status-bar notice, at most once a day.
 * [decide] stays pure: the notice is a side effect of [check] only.
 */
object RecordingLicence {

    private const val TAG = "CV:Licence"

    // Its own notification channel for licence notices.
    private const val CHANNEL_ID = "licence"

    private const val NOTIFICATION_ID = 4760

    private const val PREFS = "licence_notice"
    private const val KEY_LAST_SHOWN = "last_shown"

    /**
     * What a caller should do with a recording request. Continuing a recording that is already
     * running is never refused.
     */
    enum class StartDecision { START, CONTINUE_EXISTING, REFUSE_NEW }

    /**
     * The pure decision, with no side effects.
     *
     * [licensed] is a lambda so a recording that is already running never reads the licence state.
     */
    fun decide(alreadyRecording: Boolean, licensed: () -> Boolean): StartDecision = when {
        // This branch comes first, so decide(true) { error("x") } returns CONTINUE_EXISTING
        // without calling the lambda.
        alreadyRecording -> StartDecision.CONTINUE_EXISTING
        licensed() -> StartDecision.START
        else -> StartDecision.REFUSE_NEW
    }

    /**
     * Decide, and if the answer is a refusal, log it and leave a notice.
     *
     * [source] feeds the log only, never the notice.
     */
    fun check(context: Context, source: String, alreadyRecording: Boolean = false): StartDecision {
        // Callers that omit alreadyRecording are treated as starting a new recording, so the
        // licence is always read for them.
        val answer = decide(alreadyRecording) { LicenceGate.allowsRecording(context) }
        if (answer == StartDecision.REFUSE_NEW) {
            AppLogger.i(TAG, "Not starting a new $source recording: no active free trial or licence")
            // A refusal stays a refusal even when the notice cannot be posted.
            runCatching { notifyPaused(context) }
                .exceptionOrNull()
                ?.let { AppLogger.w(TAG, "Licence notice failed: ${it.message}") }
        }
        return answer
    }

    /**
     * Cancel the notice; failures are ignored.
     */
    fun clearNotice(context: Context) {
        runCatching { NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID) }
    }

    /**
     * Post the recording-blocked notice, unless one was shown within the last day or the app may
     * not post notifications.
     */
    private fun notifyPaused(context: Context) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        // On first use the default 0 makes shouldShow true; after a notice at some time t, a
        // refusal 23 hours later posts nothing.
        if (!NoticeThrottle.shouldShow(prefs.getLong(KEY_LAST_SHOWN, 0L), now)) return

        // A missing permission returns before the timestamp is written, so the notice can appear
        // at the next refusal once permission is granted.
        if (!PermissionChecks.hasNotificationPermission(context)) return
        val text = context.getString(R.string.licence_notice_text)
        val notification = NotificationCompat.Builder(context, licenceChannel(context))
            .setSmallIcon(android.R.drawable.stat_sys_warning)
            .setContentTitle(context.getString(R.string.licence_notice_title))
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setContentIntent(openLicenceScreen(context))
            .setAutoCancel(true)
            .setOnlyAlertOnce(true)
            .build()
        // The renewal reminder is withdrawn so only this notice stands.
        RenewalReminder.cancel(context)
        NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, notification)
        // The time is saved only after notify returns; if notify throws, nothing is stored and the
        // next refusal tries again.
        prefs.edit().putLong(KEY_LAST_SHOWN, now).apply()
    }

    internal fun licenceChannel(context: Context): String {
        // Creating a channel whose ID already exists does not reset the user's settings for it, so
        // this runs on every post.
        context.getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                context.getString(R.string.licence_channel),
                NotificationManager.IMPORTANCE_DEFAULT,
            )
        )
        return CHANNEL_ID
    }

    internal fun openLicenceScreen(context: Context): PendingIntent {
        val requestCode = NotificationDestination.Licence.requestCode
        val intent = Intent(context, MainActivity::class.java).apply {
            setPackage(context.packageName)
            // CLEAR_TOP removes activities above an existing MainActivity in the task instead of
            // stacking another copy on top.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra("app.alrenix.extra.DESTINATION", NotificationDestination.Licence.key)
        }
        // With a fixed request code and FLAG_UPDATE_CURRENT, repeated calls share one
        // PendingIntent and replace its extras instead of creating new ones.
        return PendingIntent.getActivity(
            context,
            requestCode,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }
}
