/*
 * Posts the "transcript ready" and "transcription failed" notices. Ready notices coalesce through
 * TranscriptNotice: the notifier keeps the shade it last posted and passes it back while that
 * notice is still showing, or null once the user has dismissed it. A failure gets a notice of its
 * own. A tap opens the transcript (NotificationDestination and OpenTranscriptRequest extras).
 */
package app.alrenix.transcription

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
import app.alrenix.ui.navigation.OpenTranscriptRequest

object TranscriptNotifier {
    private const val CHANNEL_ID = "transcripts"
    private const val READY_ID = 5105
    private const val FAILED_ID = 5106

    /** The ready notice as last posted. */
    private var shade: TranscriptNotice.Shade? = null

    @Synchronized
    fun announce(context: Context, title: String, outcome: TranscriptNotice.Outcome) {
        val app = context.applicationContext
        val manager = app.getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, app.getString(R.string.transcript_channel_name), NotificationManager.IMPORTANCE_DEFAULT),
        )
        if (outcome == TranscriptNotice.Outcome.Failed) {
            post(app, FAILED_ID, NotificationDestination.TranscriptFailed, title, app.getString(R.string.transcript_failed_title), title)
            return
        }
        // A dismissed notice is gone from the active list, so the next transcript starts a new one.
        val showing = manager.activeNotifications.any { it.id == READY_ID }
        val next = TranscriptNotice.after(shade.takeIf { showing }, title, outcome == TranscriptNotice.Outcome.StoredAndAudioDeleted)
        shade = next
        val text = when {
            next.displayName == null -> app.resources.getQuantityString(R.plurals.transcripts_ready, next.count, next.count)
            next.audioDeleted -> app.getString(R.string.transcript_ready_audio_deleted, next.displayName)
            else -> next.displayName
        }
        post(app, READY_ID, NotificationDestination.Transcript, next.displayName, app.getString(R.string.transcript_ready_title), text)
    }

    /** Posts under [id]; [displayName] is the transcript a tap opens, or null for the list. */
    private fun post(context: Context, id: Int, destination: NotificationDestination, displayName: String?, title: String, text: String) {
        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra(NotificationDestination.EXTRA, destination.key)
            if (displayName != null) putExtra(OpenTranscriptRequest.EXTRA, displayName)
        }
        val pendingIntent = PendingIntent.getActivity(
            context,
            destination.requestCode,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_vox_mark)
            .setContentTitle(title)
            .setContentText(text)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .build()
        if (!PermissionChecks.hasNotificationPermission(context)) return
        NotificationManagerCompat.from(context).notify(id, notification)
    }
}
