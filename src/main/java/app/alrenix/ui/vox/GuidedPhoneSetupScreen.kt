/*
 * Runs the phone connection walkthrough as one Compose screen, from Wi-Fi and the helper
 * permission through automatic or manual pairing, then runtime permissions and the battery
 * exemption. It collects PhoneSetup.progress and combines it with an OnboardingStatus snapshot and
 * RecorderConnection state into effectivePhase, which picks the title, body text, primary button
 * action, icon and step cards. System prompts are opened through activity-result launchers, whose
 * callbacks refresh the snapshot and may call PhoneSetup.begin again. A RESUMED lifecycle loop and
 * the resumeVersion counter carry a granted permission over into a restart once the activity is
 * back in front. SetupStep draws one numbered or flagged row of a step card.
 */
package app.alrenix.ui.vox

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material.icons.filled.Pin
import androidx.compose.material.icons.filled.PriorityHigh
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.TouchApp
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import app.alrenix.R
import app.alrenix.data.AppPreferences
import app.alrenix.onboarding.OnboardingStatus
import app.alrenix.server.RecorderConnection
import app.alrenix.setup.PhoneSetup
import app.alrenix.system.openAppSettings
import app.alrenix.ui.common.CvCard
import app.alrenix.ui.common.CvScaffold

@Composable
fun GuidedPhoneSetupScreen(
    onBack: (() -> Unit)? = null,
    onRefresh: () -> Unit = {}
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // The remember block runs only on the first composition, so PhoneSetup.forgetResult is called
    // once before the flow is first collected and never on recomposition. collectAsState without
    // an initial value only accepts a StateFlow, so progress always holds that flow's current
    // value.
    val progress by remember {
        PhoneSetup.forgetResult()
        PhoneSetup.progress
    }.collectAsState()
    DisposableEffect(Unit) {
        ForgetPhoneResult()
    }
    // This is a snapshot, not a live view. It changes only when refresh() runs, so grants made
    // elsewhere stay unseen until a launcher callback, a resume or a permission request calls
    // refresh().
    val statusState = remember { mutableStateOf(OnboardingStatus.getStatus(context, AppPreferences(context))) }
    val status by statusState
    val connectedState = remember { mutableStateOf(RecorderConnection.isConnected()) }
    val connected by connectedState
    var automaticDialog by remember { mutableStateOf(false) }
    var manualDialog by remember { mutableStateOf(false) }
    // This counter is bumped when permissions are granted while ADB is already connected. The
    // RESUMED loop reads it and resets it to start setup again. It is also a key of the phase
    // effect, so every change re-runs that effect.
    var resumeVersion by remember { mutableIntStateOf(0) }
    // Limits the automatic permission request to one per entry into PERMISSIONS. It is cleared
    // only after a full grant with ADB connected, which lets the next missing item be asked for.
    var requestedAfterReturn by remember { mutableStateOf(false) }
    // True while a system permission dialog or battery screen is open, so the phase effect does
    // not launch a second prompt on top of it. Every path that opens such a prompt also has a
    // callback or failure branch that clears it.
    var systemPromptShown by remember { mutableStateOf(false) }
    // Only the IDLE phase is overridden, and the first match wins. For example, IDLE with
    // connected=true and status complete gives READY even when adbConnected is also true. IDLE
    // with adbConnected=true and status incomplete gives PERMISSIONS. Any non-IDLE phase passes
    // through unchanged.
    val effectivePhase = when {
        progress.phase == PhoneSetup.Phase.IDLE && connected && status.isComplete -> PhoneSetup.Phase.READY
        progress.phase == PhoneSetup.Phase.IDLE && status.adbConnected && !status.isComplete -> PhoneSetup.Phase.PERMISSIONS
        else -> progress.phase
    }

    // Writes the screen's state through refresh(context, ...). The writes are immediate, so code
    // that reads status right after calling it in the same callback sees the new values. onRefresh
    // lets the caller update its own view as well.
    fun refresh() = refresh(context, onRefresh, statusState, connectedState)

    // A cancelled request returns an empty map and any single denial stops here, so setup only
    // moves on after a full grant. With ADB connected, the counter is bumped so the following
    // RESUMED pass calls begin. Clearing requestedAfterReturn lets the phase effect ask for the
    // next missing item, such as the battery exemption. Without ADB, setup restarts directly.
    val permissionsLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { results ->
        systemPromptShown = false
        refresh()
        if (results.isEmpty() || !results.values.all { it }) return@rememberLauncherForActivityResult
        if (status.adbConnected) {
            requestedAfterReturn = false
            resumeVersion++
        } else {
            PhoneSetup.begin(context)
        }
    }
    // The result code is ignored, because the settings screen does not reliably report the choice.
    // Instead the refreshed snapshot decides, and the flow is marked complete only if every check
    // now passes.
    val batteryLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        systemPromptShown = false
        refresh()
        if (status.isComplete) PhoneSetup.completed(context)
    }
    // Wi-Fi state is re-checked after the panel closes, and setup restarts only if a connection
    // now exists. This launcher never sets systemPromptShown, because Wi-Fi is not part of the
    // PERMISSIONS phase.
    val wifiLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        if (PhoneSetup.wifiConnected(context)) {
            PhoneSetup.begin(context)
        }
        refresh()
    }

    // Advances exactly one stage per call: missing runtime permissions first, then the battery
    // exemption, then completion, returning right after any launch. For example, with
    // notifications granted, contacts missing and battery not exempt, only READ_CONTACTS (plus any
    // missing phone state or call log permission) is requested. The battery screen waits for a
    // later call.
    fun requestRemainingPermissions() {
        // Refreshing first means the list is built from current grants, not from a snapshot taken
        // before the user left the app.
        refresh()
        val permissions = buildList {
            // POST_NOTIFICATIONS is only a runtime permission from API 33, so it is never
            // requested on older systems.
            if (!status.notificationsGranted && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                add(Manifest.permission.POST_NOTIFICATIONS)
            }
            if (!status.contactsGranted) add(Manifest.permission.READ_CONTACTS)
            if (!status.phoneStateGranted) add(Manifest.permission.READ_PHONE_STATE)
            if (!status.callLogGranted) add(Manifest.permission.READ_CALL_LOG)
        }
        if (permissions.isNotEmpty()) {
            systemPromptShown = true
            permissionsLauncher.launch(permissions.toTypedArray())
            return
        }
        if (!status.batteryExempted) {
            systemPromptShown = true
            // launch throws ActivityNotFoundException when no activity handles the intent.
            // Wrapping it lets the code fall back to the app's settings page instead of crashing.
            val battery = runCatching {
                batteryLauncher.launch(
                    Intent(
                        Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                        Uri.parse("package:${context.packageName}")
                    )
                )
            }
            // No result callback will arrive on this path, so the prompt flag must be cleared here
            // or the automatic request would stay blocked.
            if (battery.isFailure) {
                systemPromptShown = false
                openAppSettings(context)
            }
            return
        }
        PhoneSetup.completed(context)
    }

    // repeatOnLifecycle restarts the block on every resume, so each return to the app refreshes
    // the snapshot. The counter is read and then zeroed before begin, so one bump causes exactly
    // one restart, and zeroing also re-keys the phase effect.
    LaunchedEffect(lifecycleOwner) {
        lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            val shouldContinue = resumeVersion > 0
            resumeVersion = 0
            refresh()
            if (shouldContinue) PhoneSetup.begin(context)
        }
    }
    // Re-runs whenever the phase or resume counter changes. Entering HELPER_PERMISSION without
    // prior authorization opens the consent dialog. Entering PERMISSIONS requests the next item
    // automatically, but only once, only while resumed and only when no system prompt is already
    // open, so nothing is launched from the background or stacked.
    LaunchedEffect(effectivePhase, resumeVersion) {
        if (effectivePhase == PhoneSetup.Phase.HELPER_PERMISSION && !PhoneSetup.automaticAuthorized()) {
            automaticDialog = true
        }
        if (
            effectivePhase == PhoneSetup.Phase.PERMISSIONS &&
            !requestedAfterReturn &&
            !systemPromptShown &&
            lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
        ) {
            requestedAfterReturn = true
            requestRemainingPermissions()
        }
    }

    // These are the busy phases, in which the progress bar and a cancel button replace the primary
    // button.
    val active = effectivePhase in setOf(
        PhoneSetup.Phase.CHECKING,
        PhoneSetup.Phase.AUTOMATIC,
        PhoneSetup.Phase.PAIRING,
        PhoneSetup.Phase.FINISHING
    )
    // During a busy phase, back cancels setup. Otherwise it goes to the caller's onBack. When
    // there is no onBack and nothing is running, the handler is disabled and the system default
    // applies.
    BackHandler(enabled = active || onBack != null) {
        if (active) PhoneSetup.cancel(context) else onBack?.invoke()
    }
    // A missing notification grant outranks every phase in the title, body, button and icon
    // choices. For example, even in READY the screen asks for notifications and the button
    // requests only that permission.
    val notificationMissing = !status.notificationsGranted
    // Keyed on the phase, so the stored pairing and folder preferences are re-read only when the
    // phase changes, not on every recomposition.
    val hasPreviousSetup = remember(effectivePhase) {
        AppPreferences(context).let { it.isAdbPaired || it.recordingFolderUri != null }
    }
    val title = when {
        notificationMissing -> stringResource(R.string.start_connect_notif_title)
        effectivePhase == PhoneSetup.Phase.WIFI -> stringResource(R.string.start_connect_wifi_title)
        effectivePhase == PhoneSetup.Phase.HELPER_PERMISSION -> stringResource(R.string.start_connect_helper_title)
        effectivePhase == PhoneSetup.Phase.AUTOMATIC || effectivePhase == PhoneSetup.Phase.PAIRING -> stringResource(R.string.start_connect_working_title)
        effectivePhase == PhoneSetup.Phase.FINISHING || effectivePhase == PhoneSetup.Phase.CHECKING -> stringResource(R.string.start_connect_wait_title)
        effectivePhase == PhoneSetup.Phase.MANUAL_CODE -> stringResource(R.string.start_connect_manual_title)
        effectivePhase == PhoneSetup.Phase.PERMISSIONS -> stringResource(R.string.start_connect_perm_title)
        effectivePhase == PhoneSetup.Phase.READY -> stringResource(R.string.start_connect_ready_title)
        effectivePhase == PhoneSetup.Phase.ERROR -> stringResource(R.string.start_connect_error_title)
        else -> stringResource(R.string.start_connect_idle_title)
    }
    val body = when {
        notificationMissing -> stringResource(R.string.start_connect_notif_body)
        effectivePhase == PhoneSetup.Phase.WIFI -> stringResource(R.string.start_connect_wifi_body)
        effectivePhase == PhoneSetup.Phase.HELPER_PERMISSION -> stringResource(R.string.start_connect_helper_body)
        // A non-blank progress message from PhoneSetup replaces the fixed text in the AUTOMATIC,
        // MANUAL_CODE and ERROR phases. A null or blank message falls back to the string resource.
        effectivePhase == PhoneSetup.Phase.AUTOMATIC -> progress.message.takeUnless { it.isNullOrBlank() }
            ?: stringResource(R.string.start_connect_working_body)
        effectivePhase == PhoneSetup.Phase.PAIRING -> stringResource(R.string.start_connect_pairing_body)
        effectivePhase == PhoneSetup.Phase.FINISHING -> stringResource(R.string.start_connect_finishing_body)
        effectivePhase == PhoneSetup.Phase.CHECKING -> stringResource(R.string.start_connect_checking_body)
        effectivePhase == PhoneSetup.Phase.MANUAL_CODE -> progress.message.takeUnless { it.isNullOrBlank() }
            ?: stringResource(R.string.start_connect_manual_body)
        effectivePhase == PhoneSetup.Phase.PERMISSIONS -> stringResource(R.string.start_connect_perm_body)
        effectivePhase == PhoneSetup.Phase.READY -> stringResource(R.string.start_connect_ready_body)
        effectivePhase == PhoneSetup.Phase.ERROR -> progress.message.takeUnless { it.isNullOrBlank() }
            ?: stringResource(R.string.start_connect_error_body)
        else -> stringResource(R.string.start_connect_idle_body)
    }
    // This branch order mirrors the onClick branches below, so the label always names the action
    // the button runs; change the two together. READY without onBack gets the check label and
    // falls through to begin.
    val primaryLabel = when {
        notificationMissing -> stringResource(R.string.start_connect_notif_button)
        effectivePhase == PhoneSetup.Phase.WIFI -> stringResource(R.string.start_connect_wifi_button)
        effectivePhase == PhoneSetup.Phase.HELPER_PERMISSION -> stringResource(R.string.start_connect_helper_button)
        effectivePhase == PhoneSetup.Phase.MANUAL_CODE -> stringResource(R.string.start_connect_manual_button)
        effectivePhase == PhoneSetup.Phase.PERMISSIONS -> stringResource(R.string.start_connect_perm_button)
        effectivePhase == PhoneSetup.Phase.READY && onBack != null -> stringResource(R.string.start_connect_ready_back)
        effectivePhase == PhoneSetup.Phase.READY -> stringResource(R.string.start_connect_ready_check)
        effectivePhase == PhoneSetup.Phase.ERROR -> stringResource(R.string.start_connect_error_button)
        else -> stringResource(R.string.start_connect_button_play)
    }
    // Screens under 700dp tall drop the large icon and use tighter spacing and top padding.
    val compact = LocalConfiguration.current.screenHeightDp < 700
    // Switches the setup cards to the on-device helper code steps; kept off here.
    val emulator = false
    CvScaffold(
        title = stringResource(R.string.start_connect_title),
        stepLabel = if (onBack == null) stringResource(R.string.start_step, 2) else null,
        onBack = onBack?.let {
            {
                // Leaving through the top bar cancels any running setup before handing control
                // back to the caller.
                PhoneSetup.cancel(context)
                it()
            }
        },
        bottomBar = {
            Surface(color = MaterialTheme.colorScheme.background) {
                Column(
                    Modifier
                        .fillMaxWidth()
                        .navigationBarsPadding()
                        .padding(horizontal = 20.dp, vertical = 14.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    if (active) {
                        LinearProgressIndicator(Modifier.fillMaxWidth().padding(bottom = 12.dp))
                        TextButton({ PhoneSetup.cancel(context) }) {
                            Text(stringResource(R.string.back))
                        }
                    } else {
                        Button(
                            onClick = {
                                when {
                                    // The result goes through the shared permissions callback. So
                                    // granting notifications can also restart setup, or bump the
                                    // resume counter when ADB is connected.
                                    notificationMissing -> {
                                        systemPromptShown = true
                                        permissionsLauncher.launch(arrayOf(Manifest.permission.POST_NOTIFICATIONS))
                                    }
                                    // The Wi-Fi panel exists from Android 10; older phones get the
                                    // Wi-Fi settings screen.
                                    effectivePhase == PhoneSetup.Phase.WIFI ->
                                        wifiLauncher.launch(Intent(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) Settings.Panel.ACTION_WIFI else Settings.ACTION_WIFI_SETTINGS))
                                    // An earlier authorization skips the dialog. Otherwise the
                                    // consent dialog is shown first and its buttons choose between
                                    // the automatic and manual routes.
                                    effectivePhase == PhoneSetup.Phase.HELPER_PERMISSION ->
                                        if (PhoneSetup.automaticAuthorized()) {
                                            PhoneSetup.openHelperPermission(context)
                                        } else {
                                            automaticDialog = true
                                        }
                                    effectivePhase == PhoneSetup.Phase.MANUAL_CODE -> PhoneSetup.manual(context)
                                    effectivePhase == PhoneSetup.Phase.PERMISSIONS -> requestRemainingPermissions()
                                    effectivePhase == PhoneSetup.Phase.READY && onBack != null -> onBack()
                                    else -> PhoneSetup.begin(context)
                                }
                            },
                            modifier = Modifier.fillMaxWidth().heightIn(min = 60.dp)
                        ) {
                            Text(primaryLabel, style = MaterialTheme.typography.titleMedium)
                            Spacer(Modifier.width(10.dp))
                            Icon(Icons.AutoMirrored.Filled.ArrowForward, null)
                        }
                    }
                }
            }
        }
    ) { padding ->
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(
                start = 22.dp,
                top = padding.calculateTopPadding() + if (compact) 8.dp else 24.dp,
                end = 22.dp,
                bottom = padding.calculateBottomPadding() + 18.dp
            ),
            verticalArrangement = Arrangement.spacedBy(if (compact) 14.dp else 18.dp)
        ) {
            // The icon item is left out entirely on compact screens, rather than shrunk.
            if (!compact) item {
                Box(
                    Modifier
                        .size(76.dp)
                        .clip(CircleShape)
                        .background(MaterialTheme.colorScheme.primaryContainer),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        when {
                            notificationMissing -> Icons.Filled.Notifications
                            effectivePhase == PhoneSetup.Phase.READY -> Icons.Filled.Check
                            effectivePhase == PhoneSetup.Phase.WIFI -> Icons.Filled.Wifi
                            effectivePhase == PhoneSetup.Phase.ERROR -> Icons.Filled.Refresh
                            effectivePhase == PhoneSetup.Phase.MANUAL_CODE -> Icons.Filled.Pin
                            else -> Icons.Filled.PhoneAndroid
                        },
                        null,
                        Modifier.size(38.dp),
                        tint = MaterialTheme.colorScheme.primary
                    )
                }
            }
            item { Text(title, style = MaterialTheme.typography.headlineLarge) }
            item {
                Text(
                    body,
                    style = MaterialTheme.typography.bodyLarge,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            // The IDLE card shows the manual pairing steps because emulator is false. The helper
            // code steps appear only when that flag is true.
            if (!notificationMissing && effectivePhase == PhoneSetup.Phase.IDLE) item {
                CvCard {
                    SetupStep(1, Icons.Filled.Wifi, stringResource(R.string.start_connect_idle_step1))
                    if (emulator) {
                        SetupStep(2, Icons.Filled.TouchApp, stringResource(R.string.start_connect_idle_step2))
                        SetupStep(3, Icons.Filled.Pin, stringResource(R.string.start_connect_idle_step3))
                    } else {
                        SetupStep(2, Icons.Filled.Link, stringResource(R.string.start_connect_manual_step2))
                        SetupStep(3, Icons.Filled.Pin, stringResource(R.string.start_connect_manual_step3))
                    }
                }
            }
            if (effectivePhase == PhoneSetup.Phase.HELPER_PERMISSION) item {
                Column(horizontalAlignment = Alignment.Start) {
                    TextButton({ PhoneSetup.manual(context) }) {
                        Text(stringResource(R.string.start_connect_helper_manual))
                    }
                    TextButton({ manualDialog = true }) { Text(stringResource(R.string.start_connect_helper_learn)) }
                }
            }
            // Step 0 renders the warning icon through SetupStep's non-positive branch, and it is
            // added only when PhoneSetup.developerOn reports false.
            if (effectivePhase == PhoneSetup.Phase.MANUAL_CODE) item {
                CvCard {
                    if (!PhoneSetup.developerOn(context)) {
                        SetupStep(0, Icons.Filled.Build, stringResource(R.string.start_connect_manual_dev))
                    }
                    SetupStep(1, Icons.Filled.Wifi, stringResource(R.string.start_connect_manual_step1))
                    SetupStep(2, Icons.Filled.Link, stringResource(R.string.start_connect_manual_step2))
                    SetupStep(3, Icons.Filled.Pin, stringResource(R.string.start_connect_manual_step3))
                }
                // Shown only when emulator is true, which it never is here.
                if (emulator) TextButton({ PhoneSetup.begin(context) }) {
                    Text("Try this tab’s helper code")
                }
            }
            // Appears only in IDLE or ERROR, when stored preferences show a prior pairing or a
            // recording folder.
            if (effectivePhase in setOf(PhoneSetup.Phase.IDLE, PhoneSetup.Phase.ERROR) && hasPreviousSetup) item {
                Text(stringResource(R.string.start_connect_previous_setup))
            }
            // A settings shortcut for users who denied a prompt, offered wherever a permission is
            // still being asked for.
            if (notificationMissing || effectivePhase == PhoneSetup.Phase.PERMISSIONS) {
                item { TextButton({ openAppSettings(context) }) { Text(stringResource(R.string.open_app_settings)) } }
            }
        }
    }
    // Dismissing only closes the dialog. The phase effect shows it again only after the phase or
    // resume counter changes. Allow goes to automatic authorization and deny switches to manual
    // pairing.
    if (automaticDialog) {
        AlertDialog(
            onDismissRequest = { automaticDialog = false },
            confirmButton = {
                TextButton({
                    automaticDialog = false
                    PhoneSetup.authorizeAutomatic(context)
                }) { Text(stringResource(R.string.start_connect_helper_allow)) }
            },
            dismissButton = {
                TextButton({
                    automaticDialog = false
                    PhoneSetup.manual(context)
                }) { Text(stringResource(R.string.start_connect_helper_deny)) }
            },
            title = { Text(stringResource(R.string.start_connect_helper_dialog_title)) },
            text = { Text(stringResource(R.string.start_connect_helper_dialog)) }
        )
    }
    // Opened from the learn-more link in HELPER_PERMISSION. It offers the app settings page or
    // continuing with manual pairing.
    if (manualDialog) {
        AlertDialog(
            onDismissRequest = { manualDialog = false },
            confirmButton = {
                TextButton({
                    manualDialog = false
                    openAppSettings(context)
                }) { Text(stringResource(R.string.open_app_settings)) }
            },
            dismissButton = {
                TextButton({
                    manualDialog = false
                    PhoneSetup.manual(context)
                }) { Text(stringResource(R.string.start_connect_helper_continue)) }
            },
            title = { Text(stringResource(R.string.start_connect_manual_dialog_title)) },
            text = { Text(stringResource(R.string.start_connect_manual_dialog)) }
        )
    }
}

/**
 * Takes a fresh status snapshot and connection state, then lets the caller update its own view.
 */
internal fun refresh(
    context: Context,
    onRefresh: () -> Unit,
    status: MutableState<OnboardingStatus.Status>,
    connected: MutableState<Boolean>,
) {
    status.value = OnboardingStatus.getStatus(context, AppPreferences(context))
    connected.value = RecorderConnection.isConnected()
    onRefresh()
}

/**
 * Draws one card row: a filled circle holding the step number (or a warning icon when number is
 * zero or less), then the step icon, then text that takes the remaining width. For example, number
 * 0 shows the priority icon instead of "0".
 */
@Composable
private fun SetupStep(number: Int, icon: ImageVector, text: String) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            Modifier
                .size(34.dp)
                .clip(CircleShape)
                .background(MaterialTheme.colorScheme.primary),
            Alignment.Center
        ) {
            if (number > 0) {
                Text(
                    number.toString(),
                    color = MaterialTheme.colorScheme.onPrimary,
                    style = MaterialTheme.typography.titleMedium
                )
            } else {
                Icon(
                    Icons.Filled.PriorityHigh,
                    null,
                    Modifier.size(20.dp),
                    tint = MaterialTheme.colorScheme.onPrimary
                )
            }
        }
        Icon(icon, null, tint = MaterialTheme.colorScheme.primary)
        Text(text, Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
    }
}
