/*
 * The service that keeps the recorder daemon alive between calls. This holds what the first-run
 * step reaches: start. Watching and restarting the daemon comes with the recording work.
 */
package app.alrenix.services.recording

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

class DaemonKeepAliveService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        fun start(context: Context) {
            context.startService(Intent(context, DaemonKeepAliveService::class.java))
        }
    }
}
