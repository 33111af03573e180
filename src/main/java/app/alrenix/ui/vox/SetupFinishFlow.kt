/*
 * Drives the last stage of first-run setup: a background effect applies one-time defaults and
 * starts the keep-alive service, while the screen insists on a usable recording folder. Three
 * pieces of remembered state tie it together: folderValid, cloudRejected and prepared. Until
 * folderValid is true, a folder step is shown, and the picker callback is the only place that can
 * change folderValid or cloudRejected. Once the folder is valid and prepared has been set, setup
 * is marked finished and onFinished runs, with a spinner shown in the meantime.
 */
package app.alrenix.ui.vox

import android.net.Uri
import android.provider.DocumentsContract
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.alrenix.R
import app.alrenix.data.AppPreferences
import app.alrenix.onboarding.FirstRunDefaults
import app.alrenix.services.recording.DaemonKeepAliveService
import app.alrenix.system.PersistentFolderPickerContract
import app.alrenix.system.storage.SafHelper
import app.alrenix.system.takePersistableFolderPermission
import app.alrenix.ui.common.CvScaffold
import app.alrenix.utils.AppLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun SetupFinishFlow(onFinished: () -> Unit) {
    val context = LocalContext.current
    val preferences = remember { AppPreferences(context) }
    // Checked once from the saved URI when the screen first composes, so a folder that is already
    // valid skips the folder step entirely.
    var folderValid by remember { mutableStateOf(SafHelper.isFolderValid(context, preferences.recordingFolderUri)) }
    var cloudRejected by remember { mutableStateOf(false) }
    var prepared by remember { mutableStateOf(false) }

    // Keyed on Unit, so this runs once while the composable stays in the tree. Defaults run on the
    // IO dispatcher, and a failure there is only logged. A failure to start the service is
    // dropped. Either way prepared still becomes true, so neither failure can hold up finishing.
    LaunchedEffect(Unit) {
        withContext(Dispatchers.IO) { runCatching { FirstRunDefaults.applyOnce(context) }.onFailure { AppLogger.w("CV:FirstRun", "Defaults failed: ${it.message}") } }
        runCatching { DaemonKeepAliveService.start(context) }
        prepared = true
    }

    // A null URI means the picker was dismissed, and nothing changes. A cloud folder only raises
    // the warning flag and leaves the saved URI untouched.
    val folderPicker = rememberLauncherForActivityResult(PersistentFolderPickerContract()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        if (SafHelper.isCloudFolder(uri)) { cloudRejected = true; return@rememberLauncherForActivityResult }
        // Permission is persisted before the URI is stored, so the saved folder stays usable after
        // a restart. Validity is then checked again, and if it still fails the folder step remains
        // on screen.
        takePersistableFolderPermission(context, uri)
        preferences.recordingFolderUri = uri
        folderValid = SafHelper.isFolderValid(context, uri)
    }

    when {
        // The picker opens at the previously saved folder when there is one, otherwise at the
        // suggested Recordings location.
        !folderValid -> FolderStep(
            cloudRejected = cloudRejected,
            onPick = { folderPicker.launch(preferences.recordingFolderUri ?: suggestedFolder()) },
        )
        else -> LaunchedEffect(prepared) { if (prepared) { FirstRunDefaults.finish(context); onFinished() } }.also {
            Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
        }
    }
}

@Composable
private fun FolderStep(cloudRejected: Boolean, onPick: () -> Unit) {
    // The cloud warning is shown in the error colour and appears only after a cloud folder has
    // been rejected.
    StepTwoPage(
        icon = Icons.Filled.Folder,
        title = stringResource(R.string.start_folder_title),
        body = stringResource(R.string.start_folder_body),
        button = stringResource(R.string.start_folder_button),
        onClick = onPick,
        extra = { if (cloudRejected) Text(stringResource(R.string.start_folder_cloud), color = MaterialTheme.colorScheme.error) },
    )
}


@Composable
private fun StepTwoPage(icon: ImageVector, title: String, body: String, button: String, onClick: () -> Unit, secondary: (@Composable () -> Unit)? = null, extra: @Composable () -> Unit = {}) {
    // Shared layout for a step-two page. The main button sits in the bottom bar above the
    // navigation bar, with the optional secondary content beneath it. The body scrolls, so long
    // text and the extra slot stay reachable on small screens.
    CvScaffold(
        title = stringResource(R.string.start_connect_title),
        subtitle = stringResource(R.string.start_step, 2),
        bottomBar = {
            Surface(color = MaterialTheme.colorScheme.background) {
                Column(Modifier.fillMaxWidth().navigationBarsPadding().padding(horizontal = 20.dp, vertical = 14.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Button(onClick, Modifier.fillMaxWidth().heightIn(min = 60.dp)) { Text(button, style = MaterialTheme.typography.titleMedium); Spacer(Modifier.width(10.dp)); Icon(Icons.AutoMirrored.Filled.ArrowForward, null) }
                    secondary?.invoke()
                }
            }
        },
    ) { pad ->
        Column(Modifier.fillMaxSize().padding(pad).verticalScroll(rememberScrollState()).padding(22.dp), verticalArrangement = Arrangement.spacedBy(18.dp), horizontalAlignment = Alignment.Start) {
            // A 38dp icon centred in a 76dp circle on the primary container colour.
            Box(Modifier.size(76.dp).clip(CircleShape).background(MaterialTheme.colorScheme.primaryContainer), contentAlignment = Alignment.Center) { Icon(icon, null, Modifier.size(38.dp), tint = MaterialTheme.colorScheme.primary) }
            Text(title, style = MaterialTheme.typography.headlineLarge)
            Text(body, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyLarge)
            extra()
        }
    }
}

// Initial location offered to the picker: the Recordings folder on primary storage.
private fun suggestedFolder(): Uri? = runCatching { DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:Recordings") }.getOrNull()
