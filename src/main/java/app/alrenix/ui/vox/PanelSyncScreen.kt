/*
 * Shows the company-panel pairing flow and, once paired, the sync status and controls.
 * `PanelSyncScreen` re-reads a whole `PanelPreferences` snapshot each time the preferences report
 * a change, and that snapshot's `isPaired` decides whether the pairing card or `ConnectedPanel` is
 * shown. The `busy` flag and the `message` text live in `PanelSyncScreen`. Children change them
 * only through the `onBusy` and `onMessage` callbacks, so one progress indicator and one message
 * line serve every action. Pairing, licence retry, sync-now, range sync and disconnect run as
 * coroutines in the composition's scope and report their text through those callbacks.
 * `ConnectedPanel` also reads queue counts and problem rows from the sync database, and it reads
 * the `"panel_sync"` unique work state from `WorkManager`.
 */
package app.alrenix.ui.vox

import android.text.format.DateUtils
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.DateRangePicker
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SelectableDates
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDateRangePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.work.WorkInfo
import androidx.work.WorkManager
import app.alrenix.R
import app.alrenix.data.recordings.RecordingsRepository
import app.alrenix.licence.ActivationCode
import app.alrenix.panel.CompanyLicence
import app.alrenix.panel.LicenceProblem
import app.alrenix.panel.PanelPreferences
import app.alrenix.panel.PanelSync
import app.alrenix.panel.PanelTexts
import app.alrenix.panel.db.PanelSyncDatabase
import app.alrenix.panel.db.PanelSyncState
import app.alrenix.ui.common.CvCard
import app.alrenix.ui.common.CvScaffold
import app.alrenix.ui.screens.SettingsToggleRow
import java.time.Instant
import java.time.ZoneId
import java.time.ZoneOffset
import kotlinx.coroutines.launch

/**
 * Connect this phone to a company panel and manage the sync: a pairing card while unpaired,
 * status and sync controls once paired.
 */
@Composable
fun PanelSyncScreen(onBack: () -> Unit) {
    // System back goes to the same `onBack` that the scaffold's back arrow uses, so both ways out
    // behave alike.
    BackHandler(onBack = onBack)
    val context = LocalContext.current
    val resources = LocalResources.current
    // `remember` has no key here, so one `PanelPreferences` instance serves the whole time this
    // screen stays in composition. `texts` is rebuilt only if the context changes.
    val prefs = remember { PanelPreferences(context) }
    val texts = remember(context) { PanelTexts(context) }
    val scope = rememberCoroutineScope()
    // The initial value is read synchronously so the first frame already has real data. Each
    // emission of `changes()` only triggers a fresh `snapshot()` read; the emitted value itself is
    // ignored. Because the effect is keyed on `prefs`, a different `prefs` would restart the
    // collection.
    val snapshot by produceState(initialValue = prefs.snapshot(), prefs) {
        prefs.changes().collect { value = prefs.snapshot() }
    }
    // These are plain `remember` state, not saved state, and they are shared with the children
    // through callbacks. `busy` disables most actions while one is running. An empty `message`
    // hides the message line.
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val messageState = remember { mutableStateOf("") }
    var message by messageState

    // While paired, ask the panel for the current status; a returned message is shown.
    LaunchedEffect(snapshot.isPaired) {
        // The effect is keyed on `isPaired`, so it runs on first composition and again whenever
        // pairing flips. It returns at once while unpaired. A null result from `refreshStatus`
        // leaves the current message as it is.
        if (!snapshot.isPaired) return@LaunchedEffect
        PanelSync.refreshStatus(context)?.let { message = it }
    }

    CvScaffold(
        title = stringResource(R.string.company_title),
        eyebrow = texts.connectionState(snapshot.isPaired, snapshot.orgName),
        onBack = onBack,
    ) { inner ->
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(
                start = 18.dp,
                top = inner.calculateTopPadding() + 8.dp,
                end = 18.dp,
                bottom = inner.calculateBottomPadding() + 24.dp,
            ),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // Only the paired state decides which cards appear. The revoked notice is looked at
            // only while unpaired.
            if (snapshot.isPaired) {
                item {
                    ConnectedPanel(
                        snapshot = snapshot,
                        busy = busy,
                        onBusy = { busy = it },
                        onMessage = { message = it },
                    )
                }
            } else {
                // The panel revoked this phone's pairing: say so above the pairing card and
                // offer a way to dismiss the notice.
                val revokedNotice = snapshot.revokedNotice
                if (revokedNotice != null) {
                    item {
                        CvCard {
                            Text(stringResource(R.string.company_revoked_title), style = MaterialTheme.typography.titleMedium)
                            Text(revokedNotice, color = MaterialTheme.colorScheme.error)
                            // Dismissing writes null to the preferences. The resulting change
                            // re-reads the snapshot, and the card disappears because
                            // `revokedNotice` is now null.
                            TextButton(onClick = { prefs.revokedNotice = null }) {
                                Text(stringResource(R.string.company_revoked_dismiss))
                            }
                        }
                    }
                }
                item {
                    // `busy` is set and the old message cleared before the coroutine starts, so
                    // the button and field disable at once. `busy` goes back to false only after
                    // `pairAndShowResult` has shown the result.
                    PairingCard(
                        busy = busy,
                        onPair = { code ->
                            busy = true
                            message = ""
                            scope.launch { pairAndShowResult(context, code, resources, messageState, busyState) }
                        },
                    )
                }
            }
            // This one indicator covers every action that sets `busy`, including those started
            // inside `ConnectedPanel` through `onBusy`.
            if (busy) item { CompanySyncBusyIndicator() }
            // Blank text is treated as no message, which is why actions clear the message by
            // passing an empty string.
            if (message.isNotBlank()) {
                item { Text(message, color = MaterialTheme.colorScheme.primary) }
            }
            if (snapshot.isPaired) {
                item {
                    Text(
                        stringResource(R.string.company_footer),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
    }
}

/**
 * Keeps the typed code locally and hands it up through `onPair`. The button's enable rule means
 * `onPair` only ever receives exactly six digits.
 */
@Composable
private fun PairingCard(busy: Boolean, onPair: (String) -> Unit) {
    // Digits only, six of them.
    var code by remember { mutableStateOf("") }
    CvCard {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(stringResource(R.string.company_pair_title), style = MaterialTheme.typography.titleLarge)
            Text(stringResource(R.string.company_pair_what_leaves))
            Text(stringResource(R.string.company_pair_code_help))
            Text(
                stringResource(R.string.company_pair_not_debugging),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            OutlinedTextField(
                value = code,
                onValueChange = { raw -> code = raw.filter { it.isDigit() }.take(6) },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy,
                label = { Text(stringResource(R.string.company_pair_code_label)) },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                singleLine = true,
            )
            // The button is enabled only when nothing is in progress and the code is complete.
            Button(
                onClick = { onPair(code) },
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 52.dp),
                enabled = !busy && code.length == 6,
            ) { Text(stringResource(R.string.company_pair_cta)) }
        }
    }
}

/**
 * Paired view: the organisation and licence card, two sync toggles, sync statistics with manual
 * sync, recent problem rows, and a disconnect action. Its own dialogs are opened by local flags.
 */
@Composable
private fun ConnectedPanel(
    snapshot: PanelPreferences.Snapshot,
    busy: Boolean,
    onBusy: (Boolean) -> Unit,
    onMessage: (String) -> Unit,
) {
    val context = LocalContext.current
    val resources = LocalResources.current
    val scope = rememberCoroutineScope()
    // The DAO is looked up once and kept, so the count and problem flows below are not re-created
    // on each recomposition.
    val dao = remember { PanelSyncDatabase.get(context).dao() }
    val counts by dao.observeCounts().collectAsState(initial = emptyList())
    val problems by dao.observeProblems(limit = 20).collectAsState(initial = emptyList())
    // The flow is remembered so `collectAsState` keeps one subscription, instead of receiving a
    // new flow object on every recomposition.
    val workInfosFlow = remember {
        WorkManager.getInstance(context).getWorkInfosForUniqueWorkFlow("panel_sync")
    }
    val workInfos by workInfosFlow.collectAsState(initial = emptyList())
    // Only a `RUNNING` entry counts as running. Enqueued or blocked work under the same unique
    // name does not show the running line.
    val running = workInfos.any { it.state == WorkInfo.State.RUNNING }

    // `queued` sums the counts of every state whose `isActive` is true. For example, active rows
    // of 3 and 1 give 4. `uploaded` is the `DONE` row's count, or 0 when there is no such row.
    var queued = 0
    for (countRow in counts) if (countRow.state.isActive) queued += countRow.count
    val uploaded = counts.firstOrNull { it.state == PanelSyncState.DONE }?.count ?: 0

    var confirmDisconnect by remember { mutableStateOf(false) }
    // Date range picker for sending older recordings.
    var rangePicker by remember { mutableStateOf(false) }
    // Recomputed only when the stored licence code changes. A null result hides the licence line
    // entirely.
    val usableCode = remember(snapshot.licenceCode) { CompanyLicence.usableCode(snapshot.licenceCode) }

    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        CvCard {
            // A blank organisation name falls back to the screen title, so the card always has a
            // heading.
            Text(snapshot.orgName.ifBlank { stringResource(R.string.company_title) }, style = MaterialTheme.typography.titleMedium)
            if (snapshot.personName.isNotBlank()) {
                InfoLine(stringResource(R.string.company_person), snapshot.personName)
            }
            // The licence code is only ever shown masked.
            if (usableCode != null) {
                InfoLine(
                    stringResource(R.string.company_licence_code),
                    ActivationCode.mask(usableCode),
                )
            }
            // `storageConnected` has three states. True shows "on", with a provider name when one
            // resolves; false shows "off"; null means the status is still being checked.
            InfoLine(
                stringResource(R.string.company_storage),
                when (snapshot.storageConnected) {
                    // `providerLabel` returns null for a missing or blank provider, which selects
                    // the plain "on" text.
                    true -> providerLabel(snapshot.storageProvider)
                        ?.let { stringResource(R.string.company_storage_on_provider, it) }
                        ?: stringResource(R.string.company_storage_on)
                    false -> stringResource(R.string.company_storage_off)
                    null -> stringResource(R.string.company_storage_checking)
                },
            )
            // A licence that would not activate is reported here, with a retry.
            snapshot.licenceProblem?.let { problem ->
                Text(
                    stringResource(
                        if (problem == LicenceProblem.NETWORK) R.string.company_licence_failed_network
                        else R.string.company_licence_failed_refused,
                    ),
                    color = MaterialTheme.colorScheme.error,
                )
                // Follows the same pattern as pairing: set `busy`, clear the message, run the
                // retry, then clear `busy`.
                OutlinedButton(
                    onClick = {
                        onBusy(true)
                        onMessage("")
                        scope.launch {
                            retryLicence(context, onMessage, resources, onBusy)
                            onBusy(false)
                        }
                    },
                    enabled = !busy,
                ) { Text(stringResource(R.string.company_licence_retry)) }
            }
        }

        CvCard(contentPadding = PaddingValues(vertical = 6.dp)) {
            // Both switches read `checked` from the snapshot, not from local state. A switch
            // therefore moves only once the preferences report a change after the `PanelSync`
            // setter.
            SettingsToggleRow(
                icon = Icons.Filled.CloudUpload,
                title = stringResource(R.string.company_send_label),
                description = stringResource(R.string.company_send_description),
                checked = snapshot.syncEnabled,
                onCheckedChange = { PanelSync.setSyncEnabled(context, it) },
            )
            SettingsToggleRow(
                icon = Icons.Filled.Wifi,
                title = stringResource(R.string.company_wifi_label),
                description = stringResource(R.string.company_wifi_description),
                checked = snapshot.wifiOnly,
                onCheckedChange = { PanelSync.setWifiOnly(context, it) },
            )
        }

        CvCard {
            Text(stringResource(R.string.company_sync_title), style = MaterialTheme.typography.titleMedium)
            InfoLine(
                stringResource(R.string.company_sync_last),
                if (snapshot.lastSuccessAt > 0) {
                    // `lastSuccessAt` is treated as epoch milliseconds, and any value of 0 or
                    // below shows "never".
                    DateUtils.formatDateTime(
                        context,
                        snapshot.lastSuccessAt,
                        DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_YEAR or DateUtils.FORMAT_SHOW_TIME,
                    )
                } else {
                    stringResource(R.string.company_sync_never)
                },
            )
            InfoLine(stringResource(R.string.company_sync_queued), queued.toString())
            InfoLine(stringResource(R.string.company_sync_sent), uploaded.toString())
            if (running) {
                Text(stringResource(R.string.company_sync_running), color = MaterialTheme.colorScheme.primary)
            }
            if (!snapshot.syncEnabled) {
                Text(stringResource(R.string.company_sync_off), color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // A blocked reason is shown as is. The last error below is shown only when it differs
            // from it, so the same text never appears twice.
            snapshot.blockedReason?.let {
                Text(it, color = MaterialTheme.colorScheme.error)
            }
            // The last error is not repeated when it is the blocked reason already shown.
            snapshot.lastError
                ?.takeIf { it != snapshot.blockedReason }
                ?.let {
                    Text(
                        stringResource(R.string.company_sync_last_error, it),
                        color = MaterialTheme.colorScheme.error,
                    )
                }
            // Sync-now does not set `busy`, so the progress indicator stays hidden for it. The
            // button is off while another action runs or while sending is switched off.
            Button(
                onClick = {
                    scope.launch { syncNowAndReport(context, onMessage, resources) }
                },
                enabled = !busy && snapshot.syncEnabled,
            ) { Text(stringResource(R.string.company_sync_now)) }
            // Opens the date range dialog. The actual sync starts only after a range is confirmed
            // there.
            OutlinedButton(
                onClick = { rangePicker = true },
                enabled = !busy,
            ) { Text(stringResource(R.string.company_sync_older)) }
        }

        if (problems.isNotEmpty()) {
            CvCard {
                Text(stringResource(R.string.company_problems_title), style = MaterialTheme.typography.titleMedium)
                problems.forEach { row ->
                    // Label a problem by the call's date and contact, falling back to the file name.
                    val parsed = remember(row.displayName) { RecordingsRepository.parseName(row.displayName) }
                    // The label is built from the non-null parts of date and contact joined with a
                    // comma, where the contact falls back to the number. When all parts are null,
                    // the joined text is empty and the raw display name is used.
                    val label = listOfNotNull(parsed.displayDate, parsed.contactName ?: parsed.number)
                        .joinToString(", ")
                        .ifBlank { row.displayName }
                    Column(modifier = Modifier.padding(vertical = 4.dp)) {
                        Text(label, style = MaterialTheme.typography.bodyMedium)
                        // `SKIPPED` rows and all other problem rows get different wording. A row
                        // without a stored error gets the "no details" text in its place.
                        Text(
                            stringResource(
                                if (row.state == PanelSyncState.SKIPPED) R.string.company_problem_skipped
                                else R.string.company_problem_failed,
                                row.lastError ?: stringResource(R.string.company_problem_no_details),
                            ),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
                Text(
                    stringResource(R.string.company_problems_hint),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }

        // This only opens the confirmation dialog. Nothing is disconnected until that dialog is
        // confirmed.
        TextButton(
            onClick = { confirmDisconnect = true },
            enabled = !busy,
        ) { Text(stringResource(R.string.company_disconnect)) }
    }

    if (confirmDisconnect) {
        // The dialog closes before `busy` is set, so the indicator shows while `unpairAndReport`
        // runs, and `busy` clears when it returns.
        AlertDialog(
            onDismissRequest = { confirmDisconnect = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmDisconnect = false
                    onBusy(true)
                    scope.launch {
                        unpairAndReport(context, onMessage, resources, onBusy)
                        onBusy(false)
                    }
                }) { Text(stringResource(R.string.company_disconnect_confirm)) }
            },
            dismissButton = {
                TextButton(onClick = { confirmDisconnect = false }) { Text(stringResource(R.string.common_cancel)) }
            },
            title = { Text(stringResource(R.string.company_disconnect_title)) },
            text = { Text(stringResource(R.string.company_disconnect_body)) },
        )
    }

    // Confirming closes the dialog first, then launches the range sync. Like sync-now, it does not
    // set `busy`.
    if (rangePicker) {
        OlderRecordingsDialog(
            onDismiss = { rangePicker = false },
            onConfirm = { fromMs, untilMs ->
                rangePicker = false
                scope.launch { enqueueOlderAndReport(context, fromMs, untilMs, onMessage, resources) }
            },
        )
    }
}

/** Whether a licence activation outcome leaves the licence usable. */
internal val CompanyLicence.Outcome.works: Boolean
    get() = this == CompanyLicence.Outcome.ACTIVATED || this == CompanyLicence.Outcome.ALREADY_ACTIVE

/**
 * Display name for the storage provider reported by the panel: none when it reports nothing,
 * the short Drive name for the Drive aliases, otherwise the name as reported.
 */
@Composable
private fun providerLabel(provider: String?): String? {
    // A null or blank provider yields no label.
    if (provider.isNullOrBlank()) return null
    // The name is normalised only for matching. For example, "Google_Drive" becomes "google-drive"
    // and maps to the short Drive name. Unmatched providers are returned exactly as reported, not
    // in the normalised form.
    return when (provider.replace('_', '-').lowercase()) {
        "google-drive", "gdrive", "drive" -> stringResource(R.string.settings_short_drive)
        else -> provider
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun OlderRecordingsDialog(
    onDismiss: () -> Unit,
    onConfirm: (fromMs: Long, untilMs: Long) -> Unit,
) {
    // The current time is captured once, when the dialog first composes, and every selectable-date
    // check compares against it.
    val clock = remember { System.currentTimeMillis() }
    // Only days up to today can be picked.
    val state = rememberDateRangePickerState(
        selectableDates = object : SelectableDates {
            // The picker passes each day's UTC midnight; its date is compared with today's local
            // date, so today stays selectable while later days are not, in any time zone.
            override fun isSelectableDate(utcTimeMillis: Long): Boolean =
                Instant.ofEpochMilli(utcTimeMillis).atZone(ZoneOffset.UTC).toLocalDate() <=
                    Instant.ofEpochMilli(clock).atZone(ZoneId.systemDefault()).toLocalDate()
        },
    )
    // Confirm stays disabled until a start day is picked. As a worked case in a zone two hours
    // ahead of UTC, picking day A through day B sends the local midnight of A, which is two hours
    // before A's UTC midnight. It then sends the local midnight of the day after B, so the whole
    // of B falls inside the range.
    DatePickerDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                enabled = state.selectedStartDateMillis != null,
                onClick = {
                    val from = state.selectedStartDateMillis ?: return@TextButton
                    // A single picked day counts as a one-day range.
                    val until = state.selectedEndDateMillis ?: from
                    // The picker reports UTC midnights; widen to whole local days, ending at the
                    // start of the day after the last one picked.
                    val fromStart = localDayStart(from)
                    onConfirm(fromStart, localDayStart(until, plusDays = 1))
                },
            ) { Text(stringResource(R.string.company_sync_range_apply)) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.common_cancel)) }
        },
    ) {
        // The fixed height gives the range picker a bounded size inside the dialog.
        DateRangePicker(
            state = state,
            modifier = Modifier.height(480.dp),
            title = { Text(stringResource(R.string.company_sync_range_picker_title)) },
        )
    }
}

/**
 * A label and value row used by the status cards. The label is muted on the left, and the value is
 * on the right.
 */
@Composable
private fun InfoLine(label: String, value: String) {
    // `SpaceBetween` pushes the value to the far edge. Top alignment keeps a wrapped value level
    // with its label's first line.
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
        Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
        Text(value, style = MaterialTheme.typography.bodyMedium)
    }
}

/** Turns a picker's UTC midnight into the start of that local day, moved by [plusDays]. */
private fun localDayStart(utcMidnight: Long, plusDays: Long = 0): Long =
    Instant.ofEpochMilli(utcMidnight).atZone(ZoneOffset.UTC).toLocalDate()
        .plusDays(plusDays).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
