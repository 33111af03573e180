/*
 * Shows the backup screen for a cloud folder chosen through the system folder picker: the user
 * connects a folder, sees its status, copies now, changes the folder or disconnects. The `refresh`
 * counter is the shared key. Each action that changes `AppPreferences` increments it, which
 * re-reads the connection and folder URI and restarts the count loader. While connected, `tick`
 * advances every 3 s and folder reachability is polled just as often; these loaders run on
 * `Dispatchers.IO` through `produceState`. A WorkManager unique work flow is observed to show copy
 * progress and lock the copy button.
 */
package app.alrenix.ui.vox

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.CloudDone
import androidx.compose.material.icons.filled.CreateNewFolder
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.collectAsState
import androidx.work.WorkInfo
import androidx.work.WorkManager
import app.alrenix.R
import app.alrenix.data.AppPreferences
import app.alrenix.system.PersistentFolderPickerContract
import app.alrenix.system.storage.DriveBackup
import app.alrenix.ui.common.CvCard
import app.alrenix.ui.common.CvScaffold
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Sicherung in einen Google-Drive-Ordner: Ordner wählen, Status prüfen, jetzt kopieren, trennen.
 */
@Composable
fun DriveBackupScreen(onBack: () -> Unit) {
    // Routes the system back gesture to `onBack`, the same callback the scaffold's back arrow
    // gets.
    BackHandler(onBack = onBack)
    val context = LocalContext.current
    // `remember` keeps a single `AppPreferences` for the composition rather than building a new
    // one on every recomposition.
    val prefs = remember { AppPreferences(context) }

    // Used only as a key: each increment re-runs the `remember(refresh)` blocks below and restarts
    // the `counts` producer.
    var refresh by remember { mutableIntStateOf(0) }
    var tick by remember { mutableIntStateOf(0) }               // Zähler, damit die Anzahl regelmäßig nachlädt
    var error by remember { mutableStateOf<String?>(null) }
    var confirmDisconnect by remember { mutableStateOf(false) }

    // Resolved during composition because the picker result callback runs outside it, where
    // `stringResource` cannot be called.
    val msgNotCloud = stringResource(R.string.drive_not_cloud)
    val msgPickFailed = stringResource(R.string.drive_pick_failed)

    // Read once per `refresh` value, so preference changes made elsewhere show up only after the
    // next increment.
    val connected = remember(refresh) { DriveBackup.isConnected(prefs) }
    val folderUri = remember(refresh) { prefs.driveFolderUri }

    // Ordner-Auswahl: nur ein Cloud-Ordner wird verbunden; sonst Fehlermeldung.
    val launcher = rememberLauncherForActivityResult(PersistentFolderPickerContract()) { granted: Uri? ->
        granted?.let {
            // The `when` is used as an expression, so it must cover every `Pick` value. An
            // exception thrown by `connect` is caught by `runCatching` and becomes
            // `msgPickFailed`, while success clears the error.
            error = when (DriveBackup.check(it)) {
                DriveBackup.Pick.NOT_CLOUD -> msgNotCloud
                DriveBackup.Pick.OK -> if (runCatching { DriveBackup.connect(context, it) }.isSuccess) null else msgPickFailed
            }
            // Runs for every non-null result, failed ones included, so the connection state is
            // re-read. A cancelled picker (null) leaves both the error and the state unchanged.
            refresh++
        }
    }

    // Solange Drive verbunden ist, alle 3 s den Zähler erhöhen, damit die Anzahl neu geladen wird.
    LaunchedEffect(connected) {
        // Keyed on `connected`: when it turns false the running loop is cancelled and the
        // restarted effect returns at once, so `tick` stops advancing.
        if (!connected) return@LaunchedEffect
        while (true) {
            kotlinx.coroutines.delay(3_000)
            tick++
        }
    }

    // Ordnername + echte Erreichbarkeit pro Ordner-URI neu laden (IO) — Erreichbarkeit live.
    val folderName by produceState<String?>(null, folderUri) {
        // Keyed only on `folderUri`, so the name loads once per folder; with no folder it stays
        // null and the card shows "…".
        value = withContext(Dispatchers.IO) { folderUri?.let { safFolderName(context, it) } }
    }
    // Starts as true so the warning does not flash before the first check finishes; having no
    // folder also counts as reachable.
    val reachable by produceState(initialValue = true, folderUri, connected) {
        if (folderUri == null) {
            value = true
            return@produceState
        }
        while (true) {
            value = withContext(Dispatchers.IO) { isFolderReachable(context, folderUri) }
            // When not connected the check runs once and the loop ends; when connected it repeats
            // every 3 s. A change of `connected` restarts the producer because it is a key.
            if (!connected) break
            kotlinx.coroutines.delay(3_000)
        }
    }

    // Anzahl gesicherter Momente/Finanzen im Drive-Ordner (IO).
    val counts by produceState<Pair<Int, Int>?>(null, refresh, tick) {
        // Keyed on `refresh` and `tick`, so counts reload after each action and every 3 s while
        // connected. `folderUri` changes only together with `refresh`, so the captured value is
        // current; a null folder leaves `counts` null and hides the count line.
        value = withContext(Dispatchers.IO) { folderUri?.let { countDriveBackups(context, it) } }
    }

    // Live: läuft jetzt gerade eine Drive-Kopie?
    val workInfos by remember {
        // Created once without keys; until the flow first emits, the initial empty list makes
        // `copying` false.
        WorkManager.getInstance(context).getWorkInfosForUniqueWorkFlow("vx_drive_copy_now")
    }.collectAsState(initial = emptyList())
    // Only the RUNNING state counts, so work that is still enqueued or blocked leaves the copy
    // button enabled.
    val copying = workInfos.any { it.state == WorkInfo.State.RUNNING }

    CvScaffold(title = stringResource(R.string.drive_title), onBack = onBack, subtitle = stringResource(R.string.drive_subtitle)) { pad ->
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(top = pad.calculateTopPadding() + 8.dp, bottom = pad.calculateBottomPadding() + 24.dp, start = 18.dp, end = 18.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            item { Text(stringResource(R.string.drive_intro), style = MaterialTheme.typography.bodyMedium) }
            if (!connected) {
                item {
                    DriveStep(1, Icons.Filled.Cloud, stringResource(R.string.drive_step_1))
                    DriveStep(2, Icons.Filled.CreateNewFolder, stringResource(R.string.drive_step_2))
                    DriveStep(3, Icons.Filled.Folder, stringResource(R.string.drive_step_3))
                }
                // The stale error is cleared before the picker opens; passing null gives the
                // picker no starting folder.
                item { Button({ error = null; launcher.launch(null) }, Modifier.fillMaxWidth().heightIn(min = 56.dp)) { Text(stringResource(R.string.drive_pick)) } }
                item {
                    // Opens the store listing of the Drive app so the user can install it.
                    TextButton({ openUrl(context, "https://play.google.com/store/apps/details?id=com.google.android.apps.docs") }) { Text(stringResource(R.string.drive_install_drive)) }
                }
            } else {
                item {
                    CvCard {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Icon(
                                if (reachable) Icons.Filled.CloudDone else Icons.Filled.Warning,
                                null,
                                Modifier.size(28.dp),
                                tint = if (reachable) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error,
                            )
                            Column(Modifier.padding(start = 12.dp).weight(1f)) {
                                Text(stringResource(if (reachable) R.string.drive_on_title else R.string.drive_unreachable_title), style = MaterialTheme.typography.titleMedium)
                                Text(stringResource(R.string.drive_folder, folderName ?: "…"), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
                            }
                        }
                        // Shown only when the last reachability check failed, beneath the warning
                        // icon and title.
                        if (!reachable) {
                            Text(stringResource(R.string.drive_unreachable_body), Modifier.padding(top = 10.dp), color = MaterialTheme.colorScheme.error)
                        }
                        // The pair is read as (moments, finance) in the order `countIn` returns
                        // it; nothing is shown until the first load finishes.
                        counts?.let { (moments, finance) ->
                            Text(stringResource(R.string.drive_count, moments, finance), Modifier.padding(top = 12.dp), style = MaterialTheme.typography.bodyLarge)
                        }
                        if (copying) {
                            Text(stringResource(R.string.drive_copying), Modifier.padding(top = 8.dp, bottom = 6.dp), color = MaterialTheme.colorScheme.primary)
                            LinearProgressIndicator(Modifier.fillMaxWidth())
                        }
                    }
                }
                item { Text(stringResource(R.string.drive_hint), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall) }
                item {
                    // Während einer laufenden Kopie gesperrt.
                    OutlinedButton(
                        { DriveBackup.copyNow(context); refresh++ }, Modifier.fillMaxWidth(), enabled = !copying,
                    ) { Text(stringResource(R.string.drive_save_now)) }
                }
                // Passes the current folder as the picker's starting point; the result goes
                // through the same cloud check as a first pick.
                item { OutlinedButton({ error = null; launcher.launch(folderUri) }, Modifier.fillMaxWidth()) { Text(stringResource(R.string.drive_change_folder)) } }
                item { TextButton({ confirmDisconnect = true }) { Text(stringResource(R.string.drive_disconnect)) } }
            }
            // Added as the last list item in both branches, so a pick error stays visible
            // whichever layout is shown.
            error?.let { item { Text(it, color = MaterialTheme.colorScheme.error) } }
        }
    }

    // The dialog is drawn outside the scaffold. On confirm, incrementing `refresh` flips
    // `connected` to false, which swaps the card back to the setup steps and stops both 3 s loops.
    if (confirmDisconnect) {
        AlertDialog(
            onDismissRequest = { confirmDisconnect = false },
            title = { Text(stringResource(R.string.drive_disconnect_title)) },
            text = { Text(stringResource(R.string.drive_disconnect_body)) },
            confirmButton = { TextButton({ confirmDisconnect = false; DriveBackup.disconnect(context); refresh++ }) { Text(stringResource(R.string.action_disconnect)) } },
            dismissButton = { TextButton({ confirmDisconnect = false }) { Text(stringResource(R.string.action_cancel)) } },
        )
    }
}

/**
 * Draws one setup row: a numbered primary circle, an icon, and text that takes the remaining width
 * through `weight(1f)` so long strings wrap instead of pushing the row wider.
 */
@Composable
internal fun DriveStep(number: Int, icon: ImageVector, text: String) {
    Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(
            Modifier.size(32.dp).clip(CircleShape).background(MaterialTheme.colorScheme.primary),
            contentAlignment = Alignment.Center,
        ) { Text(number.toString(), color = MaterialTheme.colorScheme.onPrimary, style = MaterialTheme.typography.titleSmall) }
        Icon(icon, null, Modifier.padding(horizontal = 12.dp), tint = MaterialTheme.colorScheme.primary)
        Text(text, Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
    }
}
