/*
 * The app's one activity. It works out the start screen from the onboarding status
 * (StartRoute), reads the notification extras in onCreate and onNewIntent, runs the start hooks,
 * and hosts the screens inside the app theme. The route is worked out again after each step
 * and on every resume.
 */
package app.alrenix

import android.content.Intent
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.alrenix.data.AppPreferences
import app.alrenix.licence.LicenceManager
import app.alrenix.onboarding.OnboardingStatus
import app.alrenix.onboarding.StartRoute
import app.alrenix.panel.PanelSync
import app.alrenix.services.debug.DebugNotificationHelper
import app.alrenix.system.upgrade.LocalModelsRemoval
import app.alrenix.ui.navigation.AppScreen
import app.alrenix.ui.navigation.HomeSection
import app.alrenix.ui.navigation.NotificationDestination
import app.alrenix.ui.navigation.OpenRecordingRequest
import app.alrenix.ui.navigation.OpenTranscriptRequest
import app.alrenix.ui.theme.AlreNixTheme
import app.alrenix.ui.vox.LicenceScreen
import app.alrenix.ui.vox.WelcomeFlow

class MainActivity : AppCompatActivity() {
    private lateinit var prefs: AppPreferences

    private var screen by mutableStateOf(AppScreen.Disclaimer)
    private var section by mutableStateOf<HomeSection?>(null)
    private var destination by mutableStateOf(NotificationDestination.None)
    private var openRecording by mutableStateOf<String?>(null)
    private var openTranscript by mutableStateOf<String?>(null)
    private var showLicence by mutableStateOf(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = AppPreferences(this)
        applySecureFlag()
        enableEdgeToEdge()
        runStartHooks()
        readExtras(intent)
        setContent {
            AlreNixTheme {
                when (screen) {
                    AppScreen.Disclaimer -> WelcomeFlow(onAccepted = {
                        prefs.isDisclaimerAccepted = true
                        route()
                    })
                    else -> Unit
                }
                if (showLicence) LicenceScreen(onBack = { showLicence = false })
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        readExtras(intent)
    }

    override fun onResume() {
        super.onResume()
        route()
    }

    /** Sets or clears FLAG_SECURE from the app lock setting. */
    fun applySecureFlag() {
        if (prefs.isAppLockEnabled) {
            window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
    }

    private fun runStartHooks() {
        DebugNotificationHelper.sync(applicationContext)
        LicenceManager.onAppStart(applicationContext)
        Thread { LocalModelsRemoval.migrate(applicationContext) }.start()
        PanelSync.onAppStart(applicationContext)
    }

    private fun readExtras(intent: Intent) {
        val relaunched = (intent.flags and Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0
        destination = NotificationDestination.fromIntentExtra(intent.getStringExtra(NotificationDestination.EXTRA), relaunched)
        openRecording = OpenRecordingRequest.fromIntentExtra(intent.getStringExtra(OpenRecordingRequest.EXTRA), relaunched)
        openTranscript = OpenTranscriptRequest.fromIntentExtra(intent.getStringExtra(OpenTranscriptRequest.EXTRA), relaunched)
        if (destination == NotificationDestination.Licence) showLicence = true
        // Handled once: a recreation must not open the same place again.
        intent.removeExtra(NotificationDestination.EXTRA)
        intent.removeExtra(OpenRecordingRequest.EXTRA)
        intent.removeExtra(OpenTranscriptRequest.EXTRA)
        route()
    }

    /** Works out the screen, and on Home the section, from the current onboarding status. */
    private fun route() {
        screen = StartRoute.screenFor(OnboardingStatus.getStatus(this, prefs))
        section = HomeSection.forNotification(screen, destination) ?: section ?: HomeSection.opening(screen, null)
    }
}
