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
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.LibraryMusic
import androidx.compose.material.icons.filled.MonitorHeart
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.LifecycleResumeEffect
import app.alrenix.data.AppPreferences
import app.alrenix.data.health.SetupHealthStore
import app.alrenix.i18n.AppLanguage
import app.alrenix.licence.LicenceManager
import app.alrenix.onboarding.OnboardingStatus
import app.alrenix.onboarding.StartRoute
import app.alrenix.panel.PanelSync
import app.alrenix.services.debug.DebugNotificationHelper
import app.alrenix.setup.PhoneSetup
import app.alrenix.system.upgrade.LocalModelsRemoval
import app.alrenix.ui.navigation.AppScreen
import app.alrenix.ui.navigation.HomeSection
import app.alrenix.ui.navigation.NotificationDestination
import app.alrenix.ui.navigation.OpenRecordingRequest
import app.alrenix.ui.navigation.OpenTranscriptRequest
import app.alrenix.ui.theme.AlreNixTheme
import app.alrenix.ui.viewmodels.HomeViewModel
import app.alrenix.ui.viewmodels.SettingsViewModel
import app.alrenix.ui.vox.AboutScreen
import app.alrenix.ui.vox.DiagnosticsScreen
import app.alrenix.ui.vox.DriveBackupScreen
import app.alrenix.ui.vox.LicenceScreen
import app.alrenix.ui.vox.PanelSyncScreen
import app.alrenix.ui.vox.PrototypeSettingsScreen
import app.alrenix.ui.vox.SetupFinishFlow
import app.alrenix.ui.vox.SimpleHomeScreen
import app.alrenix.ui.vox.VoxNavItem
import app.alrenix.ui.vox.VoxTab
import app.alrenix.ui.vox.EasyPermissionsScreen
import app.alrenix.ui.vox.PhoneConnectionScreen
import app.alrenix.ui.vox.WelcomeFlow

/**
 * Each mutableStateOf field below is read inside setContent, so assigning it from route,
 * readExtras or a click redraws the part of the tree that reads it.
 */
class MainActivity : AppCompatActivity() {
    /**
     * Assigned first in onCreate; applySecureFlag, route and openConnection all read it, so
     * calling them before onCreate would throw UninitializedPropertyAccessException.
     */
    private lateinit var prefs: AppPreferences

    /**
     * readExtras calls route before setContent runs, so this starting value is already replaced
     * when the first frame is composed.
     */
    private var screen by mutableStateOf(AppScreen.Disclaimer)
    /**
     * Null until route fills it from HomeSection.opening; after that route keeps whatever is here,
     * so only readExtras and open change it.
     */
    private var section by mutableStateOf<HomeSection?>(null)
    private var destination by mutableStateOf(NotificationDestination.None)
    private var openRecording by mutableStateOf<String?>(null)
    private var openTranscript by mutableStateOf<String?>(null)
    /**
     * Drawn after the screen switch in setContent, so the licence screen covers whichever screen
     * is showing, the welcome flow included.
     */
    private var showLicence by mutableStateOf(false)

    // Home: Dashboard and History are the sections Hub and Recordings of SimpleHomeScreen; tab holds
    // a tab that is not a section (Diagnostics, Settings), null while a section shows.
    private val homeViewModel: HomeViewModel by viewModels()
    private val settingsViewModel: SettingsViewModel by viewModels()
    private var tab by mutableStateOf<VoxTab?>(null)
    // A screen drawn over the tabs.
    private var overlay by mutableStateOf<Overlay?>(null)

    /**
     * Overlays are drawn only inside HomeShell, so an overlay set while another screen shows stays
     * hidden until Home is reached.
     */
    private enum class Overlay { Connection, Drive, Panel, About }

    /**
     * The secure flag is applied before any content is set, so the first frame is already
     * protected. The start hooks run on every creation, recreations included.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = AppPreferences(this)
        applySecureFlag()
        enableEdgeToEdge()
        runStartHooks()
        readExtras(intent)
        setContent {
            AlreNixTheme {
                // Any other AppScreen value draws nothing here; only the licence screen can still
                // appear.
                when (screen) {
                    AppScreen.Disclaimer -> WelcomeFlow(onAccepted = {
                        prefs.isDisclaimerAccepted = true
                        route()
                    })
                    AppScreen.Permissions -> {
                        // Setup can end in READY while the app is in front: work the route out again.
                        val phase = PhoneSetup.progress.collectAsState().value.phase
                        // The effect restarts only when phase changes, so route runs once when
                        // setup reaches READY, not on every recomposition.
                        LaunchedEffect(phase) { if (phase == PhoneSetup.Phase.READY) route() }
                        // The status is read again on each recomposition, so the screen reflects
                        // permissions granted meanwhile.
                        EasyPermissionsScreen(OnboardingStatus.getStatus(this, prefs), onRefresh = { route() })
                    }
                    AppScreen.Wizard -> SetupFinishFlow(onFinished = { route() })
                    AppScreen.Home -> HomeShell()
                    else -> Unit
                }
                if (showLicence) LicenceScreen(onBack = { showLicence = false })
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes getIntent return the new intent, whose extras readExtras then strips, so
        // a later recreation does not replay them.
        setIntent(intent)
        readExtras(intent)
    }

    override fun onResume() {
        super.onResume()
        // Rerouting on every resume moves the user on after they grant permissions in system
        // settings and come back.
        route()
    }

    /** Opens the connection screen over Home or Settings; a relaunch meanwhile comes back to Home. */
    fun openConnection() {
        prefs.connectionFromHome = true
        overlay = Overlay.Connection
    }

    /** Sets or clears FLAG_SECURE from the app lock setting. */
    fun applySecureFlag() {
        // FLAG_SECURE keeps the window out of screenshots and the recents thumbnail while app lock
        // is on.
        if (prefs.isAppLockEnabled) {
            window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
    }

    private fun runStartHooks() {
        DebugNotificationHelper.sync(applicationContext)
        LicenceManager.onAppStart(applicationContext)
        // The migration runs on a plain thread that nobody waits for, so startup does not block on
        // it.
        Thread { LocalModelsRemoval.migrate(applicationContext) }.start()
        PanelSync.onAppStart(applicationContext)
        // The stored pin is cleared only when releaseOldPolishPin reports true; a false result
        // leaves it for the next start.
        if (AppLanguage.releaseOldPolishPin(prefs.pinnedPolish)) prefs.pinnedPolish = false
    }

    private fun readExtras(intent: Intent) {
        // A launch from recents replays the old intent and its extras, so each parser gets this
        // flag to tell such a relaunch from a fresh tap.
        val relaunched = (intent.flags and Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0
        destination = NotificationDestination.fromIntentExtra(intent.getStringExtra(NotificationDestination.EXTRA), relaunched)
        openRecording = OpenRecordingRequest.fromIntentExtra(intent.getStringExtra(OpenRecordingRequest.EXTRA), relaunched)
        openTranscript = OpenTranscriptRequest.fromIntentExtra(intent.getStringExtra(OpenTranscriptRequest.EXTRA), relaunched)
        // A licence destination opens the licence screen over whatever screen route picks.
        if (destination == NotificationDestination.Licence) showLicence = true
        // Handled once: a recreation must not open the same place again.
        intent.removeExtra(NotificationDestination.EXTRA)
        intent.removeExtra(OpenRecordingRequest.EXTRA)
        intent.removeExtra(OpenTranscriptRequest.EXTRA)
        // route must run before forNotification, because forNotification takes the freshly
        // worked-out screen.
        route()
        // Applied once here, so a later resume keeps the section the user has moved to since.
        HomeSection.forNotification(screen, destination)?.let { section = it }
        // open(History) clears the tab and sets the Recordings section. The recording request
        // itself goes to SimpleHomeScreen, which clears it through onOpenRecordingHandled.
        if (openRecording != null) open(VoxTab.History)
        // The debug logging notification opens the Diagnostics tab, where the switch is.
        if (destination == NotificationDestination.Debug && screen == AppScreen.Home) open(VoxTab.Diagnostics)
    }

    /** Works out the screen, and on Home the section, from the current onboarding status. */
    private fun route() {
        // The status is read afresh on each call, so the onboarding result always wins over the
        // current screen.
        screen = StartRoute.screenFor(OnboardingStatus.getStatus(this, prefs))
        // Only a null section is filled. For example, the first Home route sets
        // HomeSection.opening(Home, null), and later routes leave the user's section alone.
        section = section ?: HomeSection.opening(screen, null)
    }

    /** The Home tabs over VoxTab, each a VoxNavItem, and the overlays above them. */
    @Composable
    private fun HomeShell() {
        // Home data is refreshed on each resume while this shell is composed; nothing is needed on
        // pause.
        LifecycleResumeEffect(Unit) {
            homeViewModel.refresh()
            onPauseOrDispose {}
        }
        val items = listOf(
            VoxNavItem(VoxTab.Dashboard.key, stringResource(R.string.vox_tab_dashboard), Icons.Filled.Home),
            VoxNavItem(VoxTab.History.key, stringResource(R.string.vox_tab_history), Icons.Filled.LibraryMusic),
            VoxNavItem(VoxTab.Diagnostics.key, stringResource(R.string.vox_tab_diagnostics), Icons.Filled.MonitorHeart),
            VoxNavItem(VoxTab.Settings.key, stringResource(R.string.vox_tab_settings), Icons.Filled.Settings),
        )
        // A non-section tab wins. Otherwise Hub maps to Dashboard and every other section value,
        // null included, maps to History.
        val current = tab ?: if (section == HomeSection.Hub) VoxTab.Dashboard else VoxTab.History
        Scaffold(bottomBar = {
            NavigationBar {
                items.forEach { item ->
                    NavigationBarItem(
                        selected = item.key == current.key,
                        onClick = { open(VoxTab.fromKey(item.key)) },
                        icon = { Icon(item.icon, null) },
                        label = { Text(item.label) },
                    )
                }
            }
        }) { pad ->
            Box(Modifier.padding(pad).consumeWindowInsets(pad)) {
                when (current) {
                    VoxTab.Dashboard, VoxTab.History -> SimpleHomeScreen(
                        section = section ?: HomeSection.Hub,
                        viewModel = homeViewModel,
                        onHistory = { open(VoxTab.History) },
                        onSources = { open(VoxTab.Diagnostics) },
                        onConnection = { openConnection() },
                        onDiagnostics = { open(VoxTab.Diagnostics) },
                        openRecording = openRecording,
                        onOpenRecordingHandled = { openRecording = null },
                        onLicence = { showLicence = true },
                    )
                    // A new store is made and read on each recomposition of this tab, so it shows
                    // the last call's health as stored now.
                    VoxTab.Diagnostics -> DiagnosticsScreen(health = SetupHealthStore(this@MainActivity).current())
                    // The Sources row opens the Diagnostics tab, whose sources section shows each
                    // source's mode; the connection row is onAdvanced.
                    VoxTab.Settings -> PrototypeSettingsScreen(
                        viewModel = settingsViewModel,
                        onSources = { open(VoxTab.Diagnostics) },
                        onAbout = { overlay = Overlay.About },
                        onDiagnostics = { open(VoxTab.Diagnostics) },
                        onAdvanced = { openConnection() },
                        onPanel = { overlay = Overlay.Panel },
                        onLicence = { showLicence = true },
                        onDrive = { overlay = Overlay.Drive },
                        overlayOpen = overlay != null || showLicence,
                    )
                }
            }
        }
        // Composed after the Scaffold, so the overlay is drawn above the tabs and the bottom bar.
        when (overlay) {
            // Leaving the connection screen clears the relaunch marker and reroutes, since
            // connection setup can change the onboarding status.
            Overlay.Connection -> PhoneConnectionScreen(onBack = {
                overlay = null
                prefs.connectionFromHome = false
                route()
            })
            Overlay.Drive -> DriveBackupScreen(onBack = { overlay = null })
            Overlay.Panel -> PanelSyncScreen(onBack = { overlay = null })
            Overlay.About -> AboutScreen(onBack = { overlay = null })
            null -> Unit
        }
    }

    private fun open(next: VoxTab?) {
        // Only Diagnostics and Settings are stored; Dashboard, History and null clear tab so
        // current falls back to the section. For example, open(History) leaves tab null with
        // section Recordings, so current is History.
        tab = next.takeIf { it == VoxTab.Diagnostics || it == VoxTab.Settings }
        if (next == VoxTab.Dashboard) section = HomeSection.Hub
        if (next == VoxTab.History) section = HomeSection.Recordings
    }
}
