/*
 * The application: starts the app's log at process start, for workers and services as well as
 * the activity, and hands WorkManager its configuration when it is first used.
 */
package app.alrenix

import android.app.Application
import androidx.work.Configuration
import app.alrenix.utils.AppLogger

class AlreNixApp : Application(), Configuration.Provider {
    override fun onCreate() {
        super.onCreate()
        AppLogger.init(this)
    }

    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()
}
