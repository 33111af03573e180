/*
 * Shows a diagnostics screen that gathers the app's setup checks into titled sections of rows,
 * each row having a status, a detail line and an optional one-tap fix. DiagnosticsScreen resolves
 * localized strings through diagStrings and hands them to buildDiagnostics, which probes
 * preferences, the recorder connection, ADB state, permissions and storage, and returns a fixed,
 * ordered list of sections. The screen holds that list in state: null shows a spinner, and
 * clearing it and bumping a tick counter rebuilds it. DiagSummaryCard derives one overall verdict
 * from every row. DiagRow runs a row's fix and then asks the screen to rebuild.
 */
package app.alrenix.ui.vox

import android.content.Context
import android.telephony.TelephonyManager
import android.text.format.DateUtils
import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.*
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import app.alrenix.BuildConfig
import app.alrenix.R
import app.alrenix.data.AppPreferences
import app.alrenix.data.VersionGate
import app.alrenix.data.health.FailureReason
import app.alrenix.data.health.SetupHealth
import app.alrenix.data.voip.SourceMode
import app.alrenix.data.voip.SourceModes
import app.alrenix.integrations.adb.AdbConnectionManager
import app.alrenix.integrations.adb.AdbShell
import app.alrenix.integrations.adb.DeveloperOptions
import app.alrenix.integrations.adb.ShellGrantGate
import app.alrenix.integrations.scrcpy.ScrcpyAudioSource
import app.alrenix.server.RecorderConnection
import app.alrenix.services.recording.VoipCaptureController
import app.alrenix.system.openAppSettings
import app.alrenix.system.openDeveloperSettings
import app.alrenix.system.openWirelessDebugging
import app.alrenix.system.permissions.PermissionChecks
import app.alrenix.system.storage.SafHelper
import app.alrenix.ui.common.CvScaffold
import app.alrenix.ui.screens.SettingsToggleRow
import app.alrenix.ui.viewmodels.DebugLoggingSwitch
import kotlinx.coroutines.launch

/**
 * The Diagnostics screen: every check grouped into sections, with a one-tap fix
 * where a row can be fixed, plus the debug logging switch and report sharing.
 */

@Composable
fun DiagnosticsScreen(health: SetupHealth, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()

    // Used only as a LaunchedEffect key: incrementing it restarts the effect, which rebuilds the
    // sections. Every refresh path pairs the increment with setting sections to null, so the
    // spinner shows until the new list arrives.
    var refreshTick by remember { mutableIntStateOf(0) }
    val sectionsState = remember { mutableStateOf<List<DiagSection>?>(null) }
    var sections by sectionsState
    // The "Share report" button spins while the report is prepared and ignores
    // taps meanwhile.
    val shareState = remember { mutableStateOf(false) }
    var shareInProgress by shareState
    // Mirrors the persisted debug logging switch.
    var debugLogging by remember { mutableStateOf(DebugLoggingSwitch.isEnabled(context)) }

    // Localized labels/formats are resolved here, once, and handed to the plain
    // collector functions for the current locale.
    val strings = diagStrings()

    // Rebuilt whenever the screen is resumed, on refresh, or when health changes.
    LaunchedEffect(lifecycleOwner, refreshTick, health) {
        // repeatOnLifecycle runs the block each time the lifecycle reaches RESUMED and cancels it
        // when the screen drops below that state. Returning from a settings screen opened by a fix
        // therefore rebuilds the rows without a manual refresh. A change to any effect key cancels
        // the effect and starts it again, which also rebuilds.
        lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            loadDiagnostics(context, health, strings, sectionsState)
        }
    }

    CvScaffold(
        title = stringResource(R.string.vox_diag_title),
        modifier = modifier.fillMaxSize(),
        subtitle = stringResource(R.string.vox_diag_subtitle),
        actions = {
            IconButton(
                onClick = {
                    sections = null
                    refreshTick++
                },
            ) {
                // The click lambda above sets sections to null before bumping the tick, so the
                // previous rows are not shown while the new build runs.
                Icon(Icons.Default.Refresh, contentDescription = stringResource(R.string.vox_diag_refresh_cd))
            }
        },
    ) { scaffoldPadding ->
        val loaded = sections
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(
                start = 18.dp,
                top = scaffoldPadding.calculateTopPadding() + 4.dp,
                end = 18.dp,
                bottom = scaffoldPadding.calculateBottomPadding() + 24.dp,
            ),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Null only before the first build finishes and right after a refresh or an applied
            // fix.
            if (loaded == null) {
                item { VoxCenteredSpinner() }
            } else {
                // The overall verdict comes first.
                item { DiagSummaryCard(loaded) }
                // Each section adds two lazy items: its label and a single card holding all of its
                // rows. Seven sections therefore make fourteen items, after the summary item.
                for (section in loaded) {
                    item { VoxSectionLabel(section.title) }
                    item {
                        // A section's rows share one card; hairlines, indented past
                        // the status icon, separate the rows. Applying a fix
                        // refreshes the screen.
                        Surface(
                            modifier = Modifier.fillMaxWidth(),
                            shape = MaterialTheme.shapes.large,
                            color = MaterialTheme.colorScheme.surface,
                            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
                        ) {
                            Column {
                                section.checks.forEachIndexed { index, check ->
                                    DiagRow(
                                        check = check,
                                        onChanged = {
                                            sections = null
                                            refreshTick++
                                        },
                                    )
                                    // A hairline goes only between rows, never after the last one.
                                    // For an empty checks list, lastIndex is -1, so the card is
                                    // empty and has no lines.
                                    if (index < section.checks.lastIndex) {
                                        Box(
                                            modifier = Modifier
                                                .fillMaxWidth()
                                                .padding(start = 52.dp)
                                                .height(1.dp)
                                                .background(MaterialTheme.colorScheme.outlineVariant),
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
                // Debug logging switch, so the report can be recorded and shared
                // from this screen.
                item { VoxSectionLabel(stringResource(R.string.diag_section_collection)) }
                // debugLogging is seeded once by remember with no key. A change made to the switch
                // from another screen shows here only when this composable is created again.
                item {
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = MaterialTheme.shapes.large,
                        color = MaterialTheme.colorScheme.surface,
                        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
                    ) {
                        // The persisted switch is written before the local mirror is updated, so
                        // the row shows the value just stored.
                        SettingsToggleRow(
                            title = stringResource(R.string.settings_debug_logging_enabled),
                            description = stringResource(R.string.settings_debug_logging_enabled_description),
                            checked = debugLogging,
                            onCheckedChange = { enabled ->
                                DebugLoggingSwitch.setEnabled(context, enabled)
                                debugLogging = enabled
                            },
                            icon = Icons.Default.BugReport,
                            embedded = true,
                        )
                    }
                }
                item {
                    Spacer(modifier = Modifier.height(6.dp))
                    FilledTonalButton(
                        onClick = {
                            if (!shareInProgress) {
                                // The setter lambda is the only path by which the share routine
                                // raises and clears shareInProgress. The guard ignores taps only
                                // while that flag is true. The job runs in rememberCoroutineScope,
                                // so it is cancelled when the screen leaves composition.
                                scope.launch { shareDiagnostics(context, shareState) }
                            }
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(52.dp),
                        shape = MaterialTheme.shapes.medium,
                    ) {
                        // The spinner takes the icon's place at the same 18dp, so the button
                        // content keeps its width while the report is being prepared.
                        if (shareInProgress) {
                            CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                        } else {
                            Icon(Icons.Default.IosShare, contentDescription = null, modifier = Modifier.size(18.dp))
                        }
                        Spacer(modifier = Modifier.width(8.dp))
                        Text(stringResource(R.string.vox_diag_share_report))
                    }
                    Spacer(modifier = Modifier.height(6.dp))
                    Text(
                        text = stringResource(R.string.vox_diag_share_note),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.padding(horizontal = 4.dp),
                    )
                }
            }
        }
    }
}

/**
 * The UI-scope view over [DiagStrings]: localized labels and formats resolved
 * per locale, ready to hand to the plain collector functions. Re-created only
 * when the Resources instance changes.
 */
@Composable
private fun diagStrings(): DiagStrings {
    // Read from the composition, so a configuration change that swaps Resources produces a new
    // DiagStrings. The next rebuild then picks up the new locale.
    val resources = LocalResources.current
    return remember(resources) {
        // get returns a plain string. fmt spreads the argument array into getString's varargs;
        // buildDiagnosticsFormat passes its vararg array straight through to it.
        DiagStrings(
            get = { resources.getString(it) },
            fmt = { resId, args -> resources.getString(resId, *args) },
        )
    }
}

/** The verdict card on top: worst check wins — FAIL > WARN > PENDING > OK. */
@Composable
private fun DiagSummaryCard(sections: List<DiagSection>) {
    val all = sections.flatMap { it.checks }
    // Checks run in order from worst to best, and INFO rows are never counted. Example: rows with
    // statuses OK, INFO, WARN, WARN, PENDING give WARN, and the title is formatted with
    // warningCount 2. A list with only OK and INFO rows gives OK.
    val status = when {
        all.count { it.status == CheckStatus.FAIL } > 0 -> CheckStatus.FAIL
        all.count { it.status == CheckStatus.WARN } > 0 -> CheckStatus.WARN
        all.count { it.status == CheckStatus.PENDING } > 0 -> CheckStatus.PENDING
        else -> CheckStatus.OK
    }
    // Both counts are computed for every status, but only the count that matches the verdict is
    // shown in the title.
    val warningCount = all.count { it.status == CheckStatus.WARN }
    val failCount = all.count { it.status == CheckStatus.FAIL }
    // One tone from the verdict tints the icon, the card fill at 10% alpha and the border at 30%
    // alpha.
    val tone = checkColor(status)
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(22.dp),
        color = tone.copy(alpha = 0.10f),
        border = BorderStroke(1.dp, tone.copy(alpha = 0.30f)),
    ) {
        Row(modifier = Modifier.padding(18.dp), verticalAlignment = Alignment.CenterVertically) {
            StatusIcon(status = status, size = 30)
            Spacer(modifier = Modifier.width(14.dp))
            Column {
                Text(
                    text = when (status) {
                        CheckStatus.FAIL -> stringResource(R.string.vox_diag_sum_fail, failCount)
                        CheckStatus.WARN -> stringResource(R.string.vox_diag_sum_warn, warningCount)
                        CheckStatus.PENDING -> stringResource(R.string.vox_diag_sum_pending)
                        else -> stringResource(R.string.vox_diag_sum_ok)
                    },
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.titleMedium,
                )
                Text(
                    text = stringResource(R.string.vox_diag_sum_hint),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

/**
 * Maps every CheckStatus, including INFO, to an icon tinted by checkColor. The icon has no content
 * description, so the row and summary text carry the meaning for accessibility. The default size
 * of 22 is used by rows; the summary card passes 30.
 */
@Composable
private fun StatusIcon(status: CheckStatus, size: Int = 22) {
    val icon = when (status) {
        CheckStatus.OK -> Icons.Default.CheckCircle
        CheckStatus.FAIL -> Icons.Default.Error
        CheckStatus.WARN -> Icons.Default.WarningAmber
        CheckStatus.PENDING -> Icons.Default.HelpOutline
        CheckStatus.INFO -> Icons.Default.Info
    }
    Icon(icon, contentDescription = null, modifier = Modifier.size(size.dp), tint = checkColor(status))
}

/**
 * Lays out one check: the status icon, then the title and detail text, then a clickable fix chip
 * when the check offers one. onChanged defaults to a no-op; the screen passes a lambda that
 * triggers a rebuild.
 */
@Composable
private fun DiagRow(check: DiagCheck, onChanged: () -> Unit = {}) {
    val context = LocalContext.current
    Row(
        modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The status icon sits at the top of the row, nudged down 1dp.
        Box(modifier = Modifier.padding(top = 1.dp), contentAlignment = Alignment.TopStart) {
            StatusIcon(check.status)
        }
        Spacer(modifier = Modifier.width(14.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(check.title, color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.titleSmall)
            Text(check.detail, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            val fix = check.fix
            val fixLabel = check.fixLabel
            // The chip is drawn only when both fix and fixLabel are non-null. A row with only one
            // of them shows no chip.
            if (fix != null && fixLabel != null) {
                Text(
                    text = fixLabel,
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.labelLarge,
                    modifier = Modifier
                        .padding(top = 6.dp)
                        .clip(CircleShape)
                        .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.12f))
                        .clickable {
                            // The fix runs first with the row's context, then onChanged clears the
                            // sections and bumps the tick. Fixes that only open another screen are
                            // rebuilt again on resume.
                            fix(context)
                            onChanged()
                        }
                        .padding(horizontal = 10.dp, vertical = 4.dp),
                )
            }
        }
    }
}

/** "5 minutes ago"-style timestamp for localized rows. */
private fun relative(atMillis: Long): String =
    DateUtils.getRelativeTimeSpanString(atMillis, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString()

/**
 * Saves a [ScrcpyAudioSource] choice and confirms it with a short
 * "Switched to …" toast.
 */
private fun switchSource(context: Context, source: ScrcpyAudioSource) {
    // Stores the source's cliKey. buildDiagnostics reads the same preference back through
    // ScrcpyAudioSource.fromKey, so the next rebuild shows the new source.
    AppPreferences(context).audioSource = source.cliKey
    Toast.makeText(
        context,
        context.getString(R.string.vox_dc_source_switched, context.getString(source.titleResId)),
        Toast.LENGTH_LONG,
    ).show()
}

// ── Collector ────────────────────────────────────────────────────────────────

/** Formats through [DiagStrings.fmt] with vararg arguments. */
private fun buildDiagnosticsFormat(strings: DiagStrings, resId: Int, vararg args: Any): String = strings.fmt(resId, args)

/**
 * Builds a status row whose pass/fail icon AND text are both driven by the same
 * boolean — the repeated pattern where [failIfMissing] picks FAIL vs WARN when
 * the permission is not granted.
 */
private fun permCheck(
    get: (Int) -> String,
    labelRes: Int,
    granted: Boolean,
    failIfMissing: Boolean = true,
) = DiagCheck(
    title = get(labelRes),
    detail = get(if (granted) R.string.vox_dc_perm_ok else R.string.vox_dc_perm_missing),
    status = if (granted) CheckStatus.OK else if (failIfMissing) CheckStatus.FAIL else CheckStatus.WARN,
    fixLabel = if (!granted) get(R.string.vox_fix_app_settings) else null,
    fix = if (!granted) {
        { context -> openAppSettings(context) }
    } else {
        // When granted, both the label and the fix are null, so DiagRow draws no chip. Example:
        // missing contacts access, passed with failIfMissing = false, gives a WARN row with the
        // app-settings fix. A missing permission with the default gives FAIL.
        null
    },
)

/**
 * Runs every probe synchronously and returns seven sections in a fixed order. Most probes are
 * wrapped in runCatching, so one that throws becomes false or null and shows up as a failing,
 * warning or pending row instead of aborting the whole build. The source row is appended to the
 * engine list after the proof rows are built, so it appears last in the engine section.
 */
internal fun buildDiagnostics(context: Context, health: SetupHealth, strings: DiagStrings): List<DiagSection> {
    val prefs = AppPreferences(context)
    val get = strings.get

    // ── Recording engine ─────────────────────────────────────────────────────
    val engine = mutableListOf<DiagCheck>()
    engine += DiagCheck(get(R.string.vox_dc_mode), get(R.string.vox_dc_mode_builtin), CheckStatus.INFO)
    // Is the recorder daemon connected right now.
    val daemonConnected = RecorderConnection.isConnected()
    // hostUid is queried only while connected. A null service or a thrown error gives a null uid,
    // which the detail line shows as "?".
    val daemonUid = if (daemonConnected) runCatching { RecorderConnection.service?.hostUid() }.getOrNull() else null
    engine += DiagCheck(
        title = get(R.string.vox_dc_daemon),
        detail = if (daemonConnected) buildDiagnosticsFormat(strings, R.string.vox_dc_daemon_ok, daemonUid?.toString() ?: "?") else get(R.string.vox_dc_daemon_down),
        status = if (daemonConnected) CheckStatus.OK else CheckStatus.FAIL,
    )
    // Live: the daemon is recording right now.
    val liveNow = daemonConnected && runCatching { RecorderConnection.service?.isRecording() == true }.getOrDefault(false)
    // && short-circuits, so isRecording is never called while the daemon is down. Not recording is
    // INFO, not a warning.
    engine += DiagCheck(
        get(R.string.vox_dc_live),
        get(if (liveNow) R.string.vox_dc_live_yes else R.string.vox_dc_live_no),
        if (liveNow) CheckStatus.OK else CheckStatus.INFO,
    )
    // Read from stored preferences only; no live connection is probed for this row.
    val paired = prefs.isAdbPaired()
    engine += DiagCheck(
        title = get(R.string.vox_dc_paired),
        detail = get(if (paired) R.string.vox_dc_paired_yes else R.string.vox_dc_paired_no),
        status = if (paired) CheckStatus.OK else CheckStatus.FAIL,
        fixLabel = if (!paired) get(R.string.vox_fix_open_wireless) else null,
        fix = if (!paired) {
            { context -> openWirelessDebugging(context) }
        } else {
            null
        },
    )
    val adbCryptoConnected = runCatching { AdbConnectionManager.getInstance(context).isConnected() }.getOrDefault(false)
    // Example: ADB not connected but daemon connected gives OK. Both down gives WARN. The detail
    // text still reports the ADB state alone.
    engine += DiagCheck(
        get(R.string.vox_dc_adb),
        get(if (adbCryptoConnected) R.string.vox_dc_adb_yes else R.string.vox_dc_adb_no),
        // Only a warning while the engine is not connected either; once the
        // engine is up this row is green.
        if (adbCryptoConnected || daemonConnected) CheckStatus.OK else CheckStatus.WARN,
    )
    // A probe failure counts as not granted, which shows a WARN row; the OEM advice below can also
    // turn on from this value.
    val grant = runCatching { AdbShell.hasWriteSecureSettings(context) }.getOrDefault(false)
    engine += DiagCheck(
        get(R.string.vox_dc_grant),
        get(if (grant) R.string.vox_dc_grant_yes else R.string.vox_dc_grant_no),
        if (grant) CheckStatus.OK else CheckStatus.WARN,
    )
    // OEM gate row: shown only when the shell grant state says the advice
    // applies; the fix opens Developer options.
    val shellGrantState = runCatching { AdbShell.shellGrantState(context) }.getOrNull()
    // Added only when the grant state could be read and shouldAdvise accepts it together with the
    // grant flag. The row is always FAIL with a Developer-options fix. Each recognized OemGate
    // gets its own detail string; any other value, including a null from a failed probe, gets the
    // generic one.
    if (shellGrantState != null && ShellGrantGate.shouldAdvise(shellGrantState, grant)) {
        val oem = runCatching { AdbShell.oemGate(context) }.getOrNull()
        engine += DiagCheck(
            title = get(R.string.vox_dc_oem),
            detail = when (oem) {
                ShellGrantGate.OemGate.OPPO -> get(R.string.vox_dc_oem_oppo)
                ShellGrantGate.OemGate.XIAOMI -> get(R.string.vox_dc_oem_xiaomi)
                else -> get(R.string.vox_dc_oem_other)
            },
            status = CheckStatus.FAIL,
            fixLabel = get(R.string.vox_fix_open_dev),
            fix = { context -> openDeveloperSettings(context) },
        )
    }
    // ── Developer options ────────────────────────────────────────────────────
    val devOptsOff = runCatching { DeveloperOptions.isExplicitlyDisabled(context) }.getOrDefault(false)
    // All three probes fall back to false. A failed devOptsOff probe therefore reads as enabled
    // and OK, while failed wireless and USB probes read as off.
    val wireless = runCatching { AdbShell.isWirelessDebuggingEnabled(context) }.getOrDefault(false)
    val usb = runCatching { AdbShell.isUsbDebuggingEnabled(context) }.getOrDefault(false)
    val advancedRows = mutableListOf<DiagCheck>()
    advancedRows += DiagCheck(
        title = get(R.string.vox_dc_devopts),
        detail = get(if (devOptsOff) R.string.vox_dc_devopts_off else R.string.vox_dc_devopts_on),
        status = if (devOptsOff) CheckStatus.FAIL else CheckStatus.OK,
        fixLabel = if (devOptsOff) get(R.string.vox_fix_open_dev) else null,
        fix = if (devOptsOff) {
            { context -> openDeveloperSettings(context) }
        } else {
            null
        },
    )
    // Status and fix are decided separately. Example: wireless debugging off with the daemon
    // connected gives an OK row that still offers the open-wireless fix. Off with the daemon down
    // gives WARN plus the fix.
    advancedRows += DiagCheck(
        title = get(R.string.vox_dc_wireless),
        detail = get(if (wireless) R.string.vox_dc_wireless_on else R.string.vox_dc_wireless_off),
        status = if (wireless || daemonConnected) CheckStatus.OK else CheckStatus.WARN,
        fixLabel = if (!wireless) get(R.string.vox_fix_open_wireless) else null,
        fix = if (!wireless) {
            { context -> openWirelessDebugging(context) }
        } else {
            null
        },
    )
    // USB debugging being off is informational only and offers no fix.
    advancedRows += DiagCheck(
        get(R.string.vox_dc_usb),
        get(if (usb) R.string.vox_dc_usb_on else R.string.vox_dc_usb_off),
        if (usb) CheckStatus.OK else CheckStatus.INFO,
    )

    // ── Recording proof & call quality ───────────────────────────────────────
    val currentSource = runCatching { ScrcpyAudioSource.fromKey(prefs.audioSource) }.getOrDefault(ScrcpyAudioSource.VOICE_CALL)
    val proof = mutableListOf<DiagCheck>()
    // Maps each SetupHealth case to one proof row. Verified is OK and shows how long ago it
    // happened. Unverified and StaleAfterChange are PENDING. A missed or not-ready call is FAIL
    // with its relative time. LastCallFailed is FAIL by reason, except CUT_OFF, which is WARN. A
    // one-sided failure offers the switch to VOICE_CALL_DUAL only when that source is not already
    // selected.
    proof += when (health) {
        is SetupHealth.Verified -> DiagCheck(get(R.string.vox_dc_proof), buildDiagnosticsFormat(strings, R.string.vox_dc_proof_ok, relative(health.atMillis)), CheckStatus.OK)
        is SetupHealth.Unverified -> DiagCheck(get(R.string.vox_dc_proof), get(R.string.vox_dc_proof_none), CheckStatus.PENDING)
        is SetupHealth.StaleAfterChange -> DiagCheck(get(R.string.vox_dc_proof), get(R.string.vox_dc_proof_stale), CheckStatus.PENDING)
        is SetupHealth.CallNotRecorded -> DiagCheck(get(R.string.vox_dc_proof), buildDiagnosticsFormat(strings, R.string.vox_dc_proof_missed, relative(health.atMillis)), CheckStatus.FAIL)
        is SetupHealth.CallMissedNotReady -> DiagCheck(get(R.string.vox_dc_proof), buildDiagnosticsFormat(strings, R.string.vox_dc_proof_notready, relative(health.atMillis)), CheckStatus.FAIL)
        is SetupHealth.LastCallFailed -> when (health.reason) {
            // A one-sided capture offers switching to the dual source, unless
            // that source is already selected.
            FailureReason.ONE_SIDED -> DiagCheck(
                get(R.string.vox_dc_proof),
                get(R.string.vox_dc_proof_onesided),
                CheckStatus.FAIL,
                fixLabel = if (currentSource != ScrcpyAudioSource.VOICE_CALL_DUAL) {
                        get(R.string.vox_fix_source_dual)
                    } else {
                        null
                    },
                fix = if (currentSource != ScrcpyAudioSource.VOICE_CALL_DUAL) {
                        { context -> switchSource(context, ScrcpyAudioSource.VOICE_CALL_DUAL) }
                    } else {
                        null
                    },
            )
            else -> DiagCheck(
                get(R.string.vox_dc_proof),
                when (health.reason) {
                    FailureReason.ONE_SIDED -> get(R.string.vox_dc_proof_onesided)
                    FailureReason.EMPTY_FILE -> get(R.string.vox_dc_proof_empty)
                    FailureReason.NO_AUDIO -> get(R.string.vox_dc_proof_noaudio)
                    FailureReason.DAEMON_DIED -> get(R.string.vox_dc_proof_daemon)
                    FailureReason.CUT_OFF -> get(R.string.vox_dc_proof_cutoff)
                },
                // A cut-off call is a signal-quality situation, not an engine
                // fault: amber, not a red alarm.
                if (health.reason == FailureReason.CUT_OFF) CheckStatus.WARN else CheckStatus.FAIL,
            )
        }
    }
    val network = prefs.voxLastCallNetwork
    // -1 gives a PENDING row with the "none" text. The three listed codes map to their own labels,
    // and one of them is WARN. Any other value is OK and is formatted into the generic network
    // string.
    proof += when (network) {
        -1 -> DiagCheck(get(R.string.vox_dc_net), get(R.string.vox_dc_net_none), CheckStatus.PENDING)
        TelephonyManager.NETWORK_TYPE_LTE -> DiagCheck(get(R.string.vox_dc_net), get(R.string.vox_dc_net_lte), CheckStatus.OK)
        TelephonyManager.NETWORK_TYPE_IWLAN -> DiagCheck(get(R.string.vox_dc_net), get(R.string.vox_dc_net_wifi), CheckStatus.WARN)
        TelephonyManager.NETWORK_TYPE_NR -> DiagCheck(get(R.string.vox_dc_net), get(R.string.vox_dc_net_nr), CheckStatus.OK)
        else -> DiagCheck(get(R.string.vox_dc_net), buildDiagnosticsFormat(strings, R.string.vox_dc_net_other, network), CheckStatus.OK)
    }
    // Only the keys "ap" and "voice_call" are recognized, and both are INFO. Anything else,
    // including an unset value, reuses the network "none" text as PENDING.
    proof += when (prefs.voxLastCallRoute) {
        "ap" -> DiagCheck(get(R.string.vox_dc_route), get(R.string.vox_dc_route_ap), CheckStatus.INFO)
        "voice_call" -> DiagCheck(get(R.string.vox_dc_route), get(R.string.vox_dc_route_voicecall), CheckStatus.INFO)
        else -> DiagCheck(get(R.string.vox_dc_route), get(R.string.vox_dc_net_none), CheckStatus.PENDING)
    }
    // currentSource falls back to VOICE_CALL when the stored key cannot be parsed. The fix always
    // toggles: from VOICE_CALL_DUAL it switches to VOICE_CALL, and from any other source it
    // switches to VOICE_CALL_DUAL. The label is chosen by the same test, so the label and the
    // action always agree.
    engine += DiagCheck(
        get(R.string.vox_dc_source), get(currentSource.titleResId), CheckStatus.INFO,
        fixLabel = when (currentSource) {
            ScrcpyAudioSource.VOICE_CALL_DUAL -> get(R.string.vox_fix_source_voicecall)
            else -> get(R.string.vox_fix_source_dual)
        },
        fix = { context ->
            switchSource(
                context,
                if (currentSource == ScrcpyAudioSource.VOICE_CALL_DUAL) ScrcpyAudioSource.VOICE_CALL else ScrcpyAudioSource.VOICE_CALL_DUAL,
            )
        },
    )

    // Call sources: the phone source mode and platform VoIP recording.
    val phoneMode = SourceModes.phoneMode(prefs)
    // Phone mode OFF is INFO and both ASK and AUTO are OK, so this row never fails.
    val modesSection = mutableListOf<DiagCheck>()
    modesSection += DiagCheck(
        title = get(R.string.vox_source_phone),
        detail = get(
            when (phoneMode) {
                SourceMode.OFF -> R.string.vox_dc_src_off
                SourceMode.ASK -> R.string.vox_dc_src_ask
                SourceMode.AUTO -> R.string.vox_dc_src_auto
            }
        ),
        status = if (phoneMode == SourceMode.OFF) CheckStatus.INFO else CheckStatus.OK,
    )
    // The platform VoIP API check uses the running SDK level; voipGranted is the app's own stored
    // setting.
    val voipApiOk = VersionGate.VOIP_RECORDING.isAvailableOn(android.os.Build.VERSION.SDK_INT)
    val voipGranted = prefs.isVoipRecordingEnabled()
    // Only when VoIP could run at all: whether the platform capture is armed.
    if (voipApiOk && voipGranted && prefs.recordingState.isRecordingAllowed) {
        // captureArmed is tri-state: true gives OK, false gives FAIL, and null gives PENDING with
        // the "unknown" text. The row is added only when the API is available, the setting is on
        // and the recording state allows recording.
        val captureArmed = VoipCaptureController.captureArmed()
        modesSection += DiagCheck(
            title = get(R.string.vox_dc_voip_capture),
            detail = get(
                when (captureArmed) {
                    true -> R.string.vox_dc_voip_capture_ready
                    false -> R.string.vox_dc_voip_capture_notready
                    null -> R.string.vox_dc_voip_capture_unknown
                },
            ),
            status = when (captureArmed) {
                true -> CheckStatus.OK
                false -> CheckStatus.FAIL
                null -> CheckStatus.PENDING
            },
        )
    }
    // Only an unavailable API raises a WARN. Whether the setting is on or off, the row stays INFO
    // and only the text changes.
    modesSection += DiagCheck(
        title = get(R.string.vox_dc_voip),
        detail = when {
            !voipApiOk -> get(R.string.vox_dc_voip_unavailable)
            voipGranted -> get(R.string.vox_dc_voip_on)
            else -> get(R.string.vox_dc_voip_off)
        },
        status = when {
            !voipApiOk -> CheckStatus.WARN
            voipGranted -> CheckStatus.INFO
            else -> CheckStatus.INFO
        },
    )

    // ── Permissions & storage ────────────────────────────────────────────────
    val perms = mutableListOf<DiagCheck>()
    // Every permission row uses the FAIL default except contacts, which downgrades to WARN. Each
    // missing permission offers the app-settings fix.
    perms += permCheck(get, R.string.vox_dc_perm_phone, PermissionChecks.hasPhoneStatePermission(context))
    perms += permCheck(get, R.string.vox_dc_perm_calllog, PermissionChecks.hasCallLogPermission(context))
    perms += permCheck(get, R.string.vox_dc_perm_contacts, PermissionChecks.hasContactsPermission(context), failIfMissing = false)
    perms += permCheck(get, R.string.vox_dc_perm_notif, PermissionChecks.hasNotificationPermission(context))
    perms += permCheck(get, R.string.vox_dc_perm_battery, PermissionChecks.hasBatteryExemption(context))

    val storage = mutableListOf<DiagCheck>()
    // A folder check that throws counts as invalid and gives a FAIL row. The row offers no fix.
    val folderOk = runCatching { SafHelper.isFolderValid(context, prefs.recordingFolderUri) }.getOrDefault(false)
    storage += DiagCheck(
        title = get(R.string.vox_dc_folder),
        detail = get(if (folderOk) R.string.vox_dc_folder_ok else R.string.vox_dc_folder_bad),
        status = if (folderOk) CheckStatus.OK else CheckStatus.FAIL,
    )

    // ── Device & app ────────────────────────────────────────────────────────
    val device = listOf(
        DiagCheck(get(R.string.vox_dc_device), "${android.os.Build.MANUFACTURER} ${android.os.Build.MODEL}", CheckStatus.INFO),
        DiagCheck(get(R.string.vox_dc_android), "Android ${android.os.Build.VERSION.RELEASE} (API ${android.os.Build.VERSION.SDK_INT})", CheckStatus.INFO),
        DiagCheck(
            get(R.string.vox_dc_app),
            "AlreNix ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE}) · ${android.os.Build.SUPPORTED_ABIS.firstOrNull().orEmpty()}",
            CheckStatus.INFO,
        ),
    )

    // The order of this list is the display order on screen. The summary card folds the rows of
    // all sections, so adding a section here also changes the verdict.
    return listOf(
        DiagSection(get(R.string.vox_ds_engine), engine),
        DiagSection(get(R.string.vox_ds_proof), proof),
        DiagSection(get(R.string.vox_ds_dev), advancedRows),
        DiagSection(get(R.string.vox_ds_sources), modesSection),
        DiagSection(get(R.string.vox_ds_perms), perms),
        DiagSection(get(R.string.vox_ds_storage), storage),
        DiagSection(get(R.string.vox_ds_device), device),
    )
}
