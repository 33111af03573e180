/*
 * The application: starts the app's log at process start, for workers and services as well as
 * the activity, arms call capture again as the settings ask, and hands WorkManager its
 * configuration when it is first used.
 */
package app.alrenix

import android.app.Application
import androidx.work.Configuration
import app.alrenix.services.recording.VoipCaptureController
import app.alrenix.utils.AppLogger

class AlreNixApp : Application(), Configuration.Provider {
    override fun onCreate() {
        super.onCreate()
        AppLogger.init(this)
        runCatching { VoipCaptureController.sync(this) }
    }

    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()
}
