/*
 * Shows a short settings hub and, on request, swaps in a fuller advanced list inside the same
 * composable, chosen by a saveable flag. The hub keeps the Drive and company-account row states in
 * local state. It re-reads them each time the lifecycle reaches RESUMED and each time overlayOpen
 * turns false, and it takes the licence status from a collected flow. companyAccountState decides
 * whether the company row appears at all. AdvancedSettings writes preferences, then calls
 * viewModel.refresh(); it keys its cached lock flag on the view model's updateTrigger.
 */
package app.alrenix.ui.vox

import android.app.KeyguardManager
import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Help
import androidx.compose.material.icons.filled.AddToDrive
import androidx.compose.material.icons.filled.Business
import androidx.compose.material.icons.filled.Feedback
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Key
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.MonitorHeart
import androidx.compose.material.icons.filled.PrivacyTip
import androidx.compose.material.icons.filled.SettingsSuggest
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import app.alrenix.BuildConfig
import app.alrenix.MainActivity
import app.alrenix.R
import app.alrenix.licence.LicenceConfig
import app.alrenix.licence.LicenceManager
import app.alrenix.panel.PanelPreferences
import app.alrenix.panel.PanelTexts
import app.alrenix.system.PersistentFolderPickerContract
import app.alrenix.system.takePersistableFolderPermission
import app.alrenix.system.storage.DriveBackup
import app.alrenix.system.storage.SafHelper
import app.alrenix.ui.common.CvCard
import app.alrenix.ui.common.CvScaffold
import app.alrenix.ui.screens.NavigationRow
import app.alrenix.ui.screens.SettingsToggleRow
import app.alrenix.ui.viewmodels.SettingsViewModel

/**
 * Réglages « porte(feuille) ».
 *
 * Les lignes principales sont câblées aux routes passées en
 * paramètre ; « Avancé » ouvre les réglages complets en surcouche
 * interne.
 */
@Composable
fun PrototypeSettingsScreen(
    viewModel: SettingsViewModel,
    onSources: () -> Unit,
    onAbout: () -> Unit,
    onDiagnostics: () -> Unit,
    onAdvanced: () -> Unit,   // ligne « Connexion »
    onPanel: () -> Unit = {},
    onLicence: () -> Unit = {},
    onDrive: () -> Unit = {},
    /** Une surcouche est ouverte au-dessus : quand elle se ferme,
     *  l'état Drive/Company se recharge. */
    overlayOpen: Boolean = false,
) {
    // rememberSaveable keeps the flag through configuration changes, so the advanced view stays
    // open after a rotation instead of falling back to the hub.
    var advanced by rememberSaveable { mutableStateOf(false) }
    // The early return means the hub's state and effects below leave composition while the
    // advanced view is shown. On return their remember initialisers run again, so Drive and
    // company state are read fresh.
    if (advanced) {
        AdvancedSettings(viewModel = viewModel, onAbout = onAbout,
            onDiagnostics = onDiagnostics, onBack = { advanced = false })
        return
    }
    val ctx = LocalContext.current
    val owner = LocalLifecycleOwner.current
    // remember has no key, so this initial read happens once per entry into composition; the two
    // effects below keep it current afterwards.
    var drive by remember { mutableStateOf(DriveBackup.isConnected(viewModel.preferences)) }
    // Null here hides the company row in the list below.
    var company by remember { mutableStateOf(companyAccountState(ctx)) }
    // La licence peut changer hors de cet écran.
    val lic = remember { LicenceManager.get(ctx) }
    // Each emission of the status flow recomposes the licence row, including one that follows
    // refreshStatus in the resume loop.
    val licStatus by lic.status.collectAsState()
    // Drive/Company peuvent changer hors de l'écran : relire à chaque
    // retour sur la route ET à chaque fermeture d'une surcouche.
    LaunchedEffect(owner) {
        // The block runs every time the owner reaches RESUMED and is cancelled when it drops
        // below. The first pass repeats the initial remember reads, and later passes catch changes
        // made while the app was in the background or on another route.
        owner.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            drive = DriveBackup.isConnected(viewModel.preferences)
            company = companyAccountState(ctx)
            // Revalide l'abonnement à chaque retour au premier plan.
            LicenceManager.get(ctx).refreshStatus()
        }
    }
    // Keyed on overlayOpen, this runs at first composition and on every change. Opening an overlay
    // (true) restarts the effect, which then does nothing. Closing it (false) re-reads both
    // values, because resuming alone would not fire while an in-app overlay sits on top.
    LaunchedEffect(overlayOpen) {
        if (!overlayOpen) {
            drive = DriveBackup.isConnected(viewModel.preferences)
            company = companyAccountState(ctx)
        }
    }
    // The content padding is the scaffold insets plus 8dp at the top and 24dp at the bottom, so
    // the first and last cards clear the bars.
    CvScaffold(title = stringResource(R.string.settings_short_title)) { pad ->
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 18.dp, end = 18.dp,
                top = pad.calculateTopPadding() + 8.dp,
                bottom = pad.calculateBottomPadding() + 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item {
                CvCard(contentPadding = PaddingValues(vertical = 6.dp)) {
                    // The subtitle is derived from the collected licence status, so it follows the
                    // flow rather than a value read once.
                    NavigationRow(Icons.Filled.Key, stringResource(R.string.settings_short_licence),
                        licenceShort(licStatus), onLicence)
                }
            }
            item {
                CvCard(contentPadding = PaddingValues(vertical = 6.dp)) {
                    NavigationRow(Icons.Filled.Tune, stringResource(R.string.settings_short_sources),
                        stringResource(R.string.settings_short_sources_value), onSources)
                    // The Connection row calls the onAdvanced parameter; the internal advanced
                    // view is opened by the last row of the third card instead.
                    NavigationRow(Icons.Filled.Wifi,
                        stringResource(R.string.settings_short_connection),
                        stringResource(R.string.settings_short_connection_value), onAdvanced)
                    // The subtitle picks the on or off string from the local drive state, which
                    // the effects above refresh.
                    NavigationRow(Icons.Filled.AddToDrive,
                        stringResource(R.string.settings_short_drive),
                        stringResource(if (drive) R.string.settings_short_drive_on
                                       else R.string.settings_short_drive_off), onDrive)
                    // This row exists only when companyAccountState returned non-null, that is,
                    // when the panel sync entry is enabled.
                    company?.let {
                        NavigationRow(Icons.Filled.Business, stringResource(R.string.company_title),
                            it, onPanel)
                    }
                }
            }
            item {
                CvCard(contentPadding = PaddingValues(vertical = 6.dp)) {
                    // The help address is resolved from LicenceConfig with the context each time
                    // the row is tapped.
                    NavigationRow(Icons.AutoMirrored.Filled.Help, stringResource(R.string.settings_short_help),
                        stringResource(R.string.settings_short_help_value),
                        onClick = { openUrl(ctx, LicenceConfig.helpUrl(ctx)) })
                    NavigationRow(Icons.Filled.Feedback, stringResource(R.string.settings_short_feedback),
                        stringResource(R.string.settings_short_feedback_value),
                        onClick = { FeedbackLink.open(ctx) })
                    // Setting the flag recomposes this function, and the early return at the top
                    // then shows AdvancedSettings in place of the hub.
                    NavigationRow(Icons.Filled.SettingsSuggest,
                        stringResource(R.string.settings_short_advanced),
                        stringResource(R.string.settings_short_advanced_value),
                        onClick = { advanced = true })
                }
            }
        }
    }
}

/**
 * État de la ligne « Compte » du hub : `null` = masquée (entrée de
 * synchronisation entreprise désactivée), sinon l'état de connexion
 * du panel.
 */
internal fun companyAccountState(ctx: Context): String? {
    // When the entry is disabled, this returns null before touching panel preferences, so the hub
    // hides the row.
    if (!LicenceConfig.panelSyncEntry) return null
    // Pairing flag and organisation name come from one snapshot, so they cannot disagree with each
    // other.
    val snapshot = PanelPreferences(ctx).snapshot()
    return PanelTexts(ctx).connectionState(snapshot.isPaired, snapshot.orgName)
}

/** Réglages complets : diagnostics, dossier d'enregistrement, verrou,
 *  langue, à propos, confidentialité. */
@Composable
private fun AdvancedSettings(
    viewModel: SettingsViewModel,
    onAbout: () -> Unit,
    onDiagnostics: () -> Unit,
    onBack: () -> Unit,
) {
    // System back calls onBack, which in the hub clears the advanced flag, so back returns to the
    // hub instead of leaving the screen.
    BackHandler(onBack = onBack)
    val ctx = LocalContext.current
    // tick is used only as a remember key, to force re-reads of cached preferences.
    val tick by viewModel.updateTrigger.collectAsState()
    val prefs = viewModel.preferences
    // The lock flag is read again only when updateTrigger emits a new value. Without the refresh
    // in the toggle handler, the switch would keep showing the old state.
    val appLock = remember(tick) { prefs.isAppLockEnabled }
    // The folder name too: the list's item does not recompose on refresh, so it is read here.
    val folderName = remember(tick) { SafHelper.getFolderDisplayNameOrNull(ctx, prefs.getRecordingFolderUri()) }
    // uri is null when the picker is cancelled; that case, like a cloud folder, changes nothing.
    val folderPicker = rememberLauncherForActivityResult(PersistentFolderPickerContract()) { uri ->
        // Les dossiers cloud sont ignorés.
        if (uri != null && !SafHelper.isCloudFolder(uri)) {
            // The permission is taken before the URI is stored, so the saved folder stays
            // reachable after a restart. Refresh then recomposes with the new value.
            takePersistableFolderPermission(ctx, uri)
            prefs.setRecordingFolderUri(uri)
            viewModel.refresh()
        }
    }
    CvScaffold(title = stringResource(R.string.settings_short_advanced), onBack = onBack) { pad ->
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 18.dp, end = 18.dp,
                top = pad.calculateTopPadding() + 8.dp,
                bottom = pad.calculateBottomPadding() + 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item {
                CvCard(contentPadding = PaddingValues(vertical = 6.dp)) {
                    NavigationRow(Icons.Filled.MonitorHeart,
                        stringResource(R.string.settings_advanced_diagnostics),
                        stringResource(R.string.settings_advanced_diagnostics_value),
                        onClick = onDiagnostics)
                    // When no folder is set or no display name resolves, the "none" string is
                    // shown instead.
                    val folder = folderName ?: stringResource(R.string.settings_advanced_folder_none)
                    NavigationRow(Icons.Filled.Folder,
                        stringResource(R.string.settings_advanced_folder), folder,
                        onClick = { folderPicker.launch(prefs.getRecordingFolderUri()) })
                    // The toggle is enabled only on a device with a secure lock screen; a missing
                    // KeyguardManager counts as not secure.
                    val deviceSecure = ctx.getSystemService(KeyguardManager::class.java)
                        ?.isDeviceSecure == true
                    SettingsToggleRow(
                        stringResource(R.string.settings_advanced_lock), appLock,
                        { prefs.setAppLockEnabled(it)
                          (ctx as? MainActivity)?.applySecureFlag()
                          viewModel.refresh() },
                        Icons.Filled.Lock,
                        stringResource(R.string.settings_advanced_lock_value),
                        enabled = deviceSecure,
                    )
                    AppLanguageRow()
                }
            }
            item {
                CvCard(contentPadding = PaddingValues(vertical = 6.dp)) {
                    NavigationRow(Icons.Filled.Info, stringResource(R.string.settings_advanced_about),
                        stringResource(R.string.settings_advanced_version, BuildConfig.VERSION_NAME),
                        onClick = onAbout)
                    NavigationRow(Icons.Filled.PrivacyTip,
                        stringResource(R.string.settings_advanced_privacy),
                        stringResource(R.string.settings_advanced_privacy_value),
                        onClick = { openUrl(ctx, LicenceConfig.privacyUrl) })
                }
            }
        }
    }
}
