/*
 * Renders the home screen in two modes chosen by section: a hub with a status card, an update
 * banner, shortcut tiles and the two newest recordings, or a searchable full recording list. UI
 * state, playback state and licence status arrive as collected flows from HomeViewModel and
 * LicenceManager, and user actions go back as calls on the view model or the navigation callbacks.
 * A few values live only in this composition: which row is expanded, which recording awaits delete
 * confirmation, and whether the what's new card shows. StatusCard, licenceLine and HomeTile are
 * private pieces that only read what the main screen hands them.
 */
package app.alrenix.ui.vox

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Key
import androidx.compose.material.icons.filled.LibraryMusic
import androidx.compose.material.icons.filled.PauseCircle
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import app.alrenix.R
import app.alrenix.data.AppPreferences
import app.alrenix.data.RecordingState
import app.alrenix.data.recordings.RecordingsRepository
import app.alrenix.licence.LicenceManager
import app.alrenix.licence.LicenceRenewal
import app.alrenix.licence.LicenceStatus
import app.alrenix.licence.PurchaseLinks
import app.alrenix.licence.RenewalReminder
import app.alrenix.onboarding.HomeStatusCard
import app.alrenix.onboarding.StartPreferences
import app.alrenix.onboarding.StartRoute
import app.alrenix.system.PersistentFolderPickerContract
import app.alrenix.system.takePersistableFolderPermission
import app.alrenix.system.storage.SafHelper
import app.alrenix.ui.common.CvCard
import app.alrenix.ui.common.CvScaffold
import app.alrenix.ui.navigation.HomeSection
import app.alrenix.ui.theme.LocalCvBrand
import app.alrenix.ui.viewmodels.HomeViewModel
import app.alrenix.ui.viewmodels.RecordingPlaybackController
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.delay

/**
 * The openRecording request is consumed once recordings have loaded, and onOpenRecordingHandled
 * reports it back so the caller can clear it. Playback position is polled while audio plays, and
 * the sync stops when the screen leaves composition.
 */
@Composable
fun SimpleHomeScreen(
    section: HomeSection,
    viewModel: HomeViewModel,
    onHistory: () -> Unit,
    onSources: () -> Unit,
    onConnection: () -> Unit,
    onDiagnostics: () -> Unit,
    openRecording: String?,
    onOpenRecordingHandled: () -> Unit,
    onLicence: () -> Unit = {},
) {
    val context = LocalContext.current
    val owner = LocalLifecycleOwner.current
    val state by viewModel.uiState.collectAsState()
    val playbackState = viewModel.playback.collectAsState()
    val playback by playbackState
    // Holds the displayName of the opened row (shown highlighted), or null when none is open; rows
    // are matched by name rather than uri.
    val openedState = remember { mutableStateOf<String?>(null) }
    var opened by openedState
    // Non-null while the delete confirmation dialog is open; the recording is deleted only after
    // confirmation.
    val deletingState = remember { mutableStateOf<RecordingsRepository.RecordingItem?>(null) }
    var selectedRecording by deletingState
    val prefs = remember { AppPreferences(context) }
    val startPrefs = remember { StartPreferences(context) }
    val licenceManager = remember { LicenceManager.get(context) }
    val status by licenceManager.status.collectAsState()
    // Worked out once per composition from the disclaimer and seen flags; dismissing the card also
    // writes the seen flag, so it stays hidden on later visits.
    var showWhatsNew by remember { mutableStateOf(StartRoute.showWhatsNew(prefs.isDisclaimerAccepted, startPrefs.whatsNewSeen)) }
    // A null uri, as from a cancelled picker, or a cloud folder is ignored without feedback.
    // Otherwise persistable permission is taken before the uri is stored, and refresh runs last so
    // the view model reads the new folder.
    val folderPicker = rememberLauncherForActivityResult(PersistentFolderPickerContract()) { uri ->
        if (uri != null && !SafHelper.isCloudFolder(uri)) {
            context.takePersistableFolderPermission(uri)
            prefs.recordingFolderUri = uri
            viewModel.refresh()
        }
    }
    val isHub = section == HomeSection.Hub
    // Licence status is fetched again on every resume; repeatOnLifecycle cancels the block when
    // the screen drops below RESUMED and restarts it on return.
    LaunchedEffect(owner) { owner.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) { refreshLicence(licenceManager, context) } }
    // Runs again whenever the recordings or hasLoaded change, so a request that arrives before
    // loading is handled once hasLoaded is true.
    LaunchedEffect(openRecording, state.recordings, state.hasLoaded) {
        if (openRecording != null && state.hasLoaded) {
            // Matches by display name or full uri string; if nothing matches, opened becomes null
            // and no row expands, though the request still counts as handled.
            opened = state.recordings.firstOrNull { it.displayName == openRecording || it.uri.toString() == openRecording }?.displayName
            onOpenRecordingHandled()
        }
    }
    // Keep the shown position in step while playing
    LaunchedEffect(playback.phase, playback.activeUri) {
        // The effect restarts whenever the phase or active uri changes; the loop reads the latest
        // playback on each pass, so it ends within about 500 ms of playback leaving PLAYING.
        while (playback.phase == RecordingPlaybackController.Phase.PLAYING) { delay(500); viewModel.syncPlaybackPosition() }
    }
    // Keyed on Unit so it runs once, telling the view model to stop its position sync when the
    // screen is disposed.
    DisposableEffect(Unit) { onDispose { viewModel.stopPlaybackSync() } }
    CvScaffold(title = if (isHub) "AlreNix" else stringResource(R.string.home_tile_recordings), subtitle = if (isHub) null else stringResource(R.string.home_list_subtitle)) { pad ->
        LazyColumn(modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(start = 18.dp, top = pad.calculateTopPadding() + 8.dp, end = 18.dp, bottom = pad.calculateBottomPadding() + 24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            if (isHub) {
                // The dismiss button sets the stored flag and the local state together, so the
                // card disappears at once without waiting for a recomposition from storage.
                if (showWhatsNew) item { CvCard(containerColor = MaterialTheme.colorScheme.primaryContainer, outlined = false) { Text(stringResource(R.string.home_whats_new_title),style=MaterialTheme.typography.titleMedium,color=MaterialTheme.colorScheme.onPrimaryContainer); Text(stringResource(R.string.home_whats_new_body),color=MaterialTheme.colorScheme.onPrimaryContainer); TextButton(onClick={startPrefs.whatsNewSeen = true;showWhatsNew=false}){Text(stringResource(R.string.home_whats_new_dismiss))} } }
                // The view model status is folded into a recorder mode, with isReady checked
                // first, and HomeStatusCard.decide combines it with the licence status, the
                // current time and whether purchase links are allowed. The card's action is sent
                // to the matching handler; for example, PICK_FOLDER opens the picker at the stored
                // folder. The pause callback is passed only when recording is ready.
                item { val mode=when{state.status.isReady()->HomeStatusCard.Recorder.READY;state.status==HomeViewModel.HomeStatus.STOPPED->HomeStatusCard.Recorder.STOPPED;state.status==HomeViewModel.HomeStatus.STARTING->HomeStatusCard.Recorder.STARTING;state.status==HomeViewModel.HomeStatus.NO_FOLDER->HomeStatusCard.Recorder.NO_FOLDER;else->HomeStatusCard.Recorder.NEEDS_CONNECTION}; val card=HomeStatusCard.decide(status,mode,System.currentTimeMillis(),PurchaseLinks.allowed); StatusCard(card,status,{when(card.action){HomeStatusCard.Action.ENTER_CODE->onLicence();HomeStatusCard.Action.BUY->RenewalReminder.openRenewal(context,renewalCode(status)?: licenceManager.code());HomeStatusCard.Action.CONNECT_PHONE->onConnection();HomeStatusCard.Action.PICK_FOLDER->folderPicker.launch(prefs.recordingFolderUri);HomeStatusCard.Action.TURN_ON_RECORDING->viewModel.setRecordingState(RecordingState.ACTIVE);HomeStatusCard.Action.NONE->Unit}},if(state.status.isReady())({viewModel.setRecordingState(RecordingState.STOPPED)}) else null,onLicence) }
                // Progress picks the display: 100 or more shows the installing text with an
                // indeterminate bar, 42 shows downloading at 42% with a bar at 0.42, and a
                // negative value shows 0% with an indeterminate bar. Outside installation, a
                // full-width install button appears instead.
                state.availableUpdateTag?.let { tag -> item { CvCard(containerColor = MaterialTheme.colorScheme.primaryContainer, outlined = false) { Text(stringResource(R.string.home_update_banner_title,tag),style=MaterialTheme.typography.titleMedium,color=MaterialTheme.colorScheme.onPrimaryContainer); Text(stringResource(R.string.home_update_banner_text),color=MaterialTheme.colorScheme.onPrimaryContainer); if(state.isUpdateInstalling){ val progress=state.updateProgressPercent; Text(if(progress>=100)stringResource(R.string.home_update_banner_installing) else stringResource(R.string.home_update_banner_downloading,progress.coerceAtLeast(0)),Modifier.padding(top=8.dp),color=MaterialTheme.colorScheme.onPrimaryContainer); if(progress in 0 until 100) LinearProgressIndicator(progress={progress/100f},modifier=Modifier.fillMaxWidth().padding(top=8.dp)) else LinearProgressIndicator(Modifier.fillMaxWidth().padding(top=8.dp)) } else { Spacer(Modifier.height(8.dp)); Button(onClick={viewModel.installAvailableUpdate()},modifier=Modifier.fillMaxWidth().heightIn(min=48.dp)){Text(stringResource(R.string.home_update_banner_install))} } } } }
                // IntrinsicSize.Min together with fillMaxHeight makes both tiles as tall as the
                // taller one. A count of zero uses its own string, and other counts use the plural
                // resource, for example 3 becomes the "3 recordings" form.
                item { Row(Modifier.fillMaxWidth().height(IntrinsicSize.Min), horizontalArrangement=Arrangement.spacedBy(10.dp), verticalAlignment=Alignment.Top) { HomeTile(Icons.Filled.LibraryMusic,stringResource(R.string.home_tile_recordings),state.recordings.size.let{if(it==0)stringResource(R.string.home_tile_recordings_none) else pluralStringResource(R.plurals.home_tile_recordings_count,it,it)},Modifier.weight(1f).fillMaxHeight(),onHistory); HomeTile(Icons.Filled.Tune,stringResource(R.string.settings_short_sources),stringResource(R.string.settings_short_sources_value),Modifier.weight(1f).fillMaxHeight(),onSources) } }
                // The recent header and its show all link appear only when at least one recording
                // exists.
                if (state.recordings.isNotEmpty()) item { Row(Modifier.fillMaxWidth(),horizontalArrangement=Arrangement.SpaceBetween,verticalAlignment=Alignment.CenterVertically){Text(stringResource(R.string.home_recent),style=MaterialTheme.typography.titleMedium);TextButton(onHistory){Text(stringResource(R.string.home_show_all))}} }
            } else { item { OutlinedTextField(value=state.contactQuery,onValueChange=viewModel::setContactQuery,modifier=Modifier.fillMaxWidth(),label={Text(stringResource(R.string.home_search_label))},singleLine=true) } }
            // The bar shows only before the first load finishes, so later refreshes keep the list
            // visible without a loading bar.
            if (state.isLoading && !state.hasLoaded) item { LinearProgressIndicator(Modifier.fillMaxWidth()) }
            // The hub previews only the first two recordings; the list section shows the
            // search-filtered list.
            val list = if (isHub) state.recordings.take(2) else state.filteredRecordings
            // The empty card waits for hasLoaded, so it does not flash during the first load, and
            // it points to diagnostics.
            if (!isHub && list.isEmpty() && state.hasLoaded) item { CvCard { Text(stringResource(R.string.home_list_empty_title),style=MaterialTheme.typography.titleMedium); Text(stringResource(R.string.home_list_empty_body)); TextButton(onDiagnostics){Text(stringResource(R.string.home_list_empty_action))} } }
            // The list is grouped by day under a date header. Keys use the uri string, so item
            // state stays with the right row when the list reorders. The opened row is
            // highlighted, and delete only opens the confirmation dialog.
            (if (isHub) listOf(DayGroup("all", null, list)) else VoxDateGroups.group(list, state.sort) { DateFormat.getDateInstance(DateFormat.FULL).format(Date(it)) }).forEach { group ->
                group.label?.let { label -> item(key = group.key) { Text(label, style = MaterialTheme.typography.titleSmall, color = MaterialTheme.colorScheme.onSurfaceVariant) } }
                items(group.items, key = { it.uri.toString() }) { recording -> CvCard(containerColor = if (opened == recording.displayName) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surface) { SimpleHomeScreenRecordingContent(recording, viewModel, playbackState, openedState, context, deletingState) } }
            }
        }
    }
    // Confirm deletes through the view model and then closes the dialog; cancel and outside
    // dismissal only close it.
    selectedRecording?.let { recording -> AlertDialog(onDismissRequest={selectedRecording=null},confirmButton={TextButton(onClick={viewModel.deleteRecording(recording);selectedRecording=null}){Text(stringResource(R.string.home_delete_confirm))}},dismissButton={TextButton(onClick={selectedRecording=null}){Text(stringResource(android.R.string.cancel))}},title={Text(stringResource(R.string.home_delete_title))},text={Text(stringResource(R.string.home_delete_body))}) }
}
/**
 * ok marks the working kinds, such as ALL_WORKS and GRACE, that get the success tint. A NEEDS_CODE
 * card with a BUY action gets the expired renewal title. Body lines depend on the kind: working
 * kinds add a licence line when one exists, and NEEDS_CODE explains the lock from the status, with
 * a paid expiry date when untilMs is set. TRIAL_ENDING adds a trial warning, and ENDING adds days
 * left only when LicenceRenewal.offer returns an offer.
 */
@Composable private fun StatusCard(card:HomeStatusCard.Card,status:LicenceStatus,onAction:()->Unit,onPause:(()->Unit)?,onEnterCode:()->Unit){ val renew=card.action==HomeStatusCard.Action.BUY; val ok=card.kind==HomeStatusCard.Kind.ALL_WORKS||card.kind==HomeStatusCard.Kind.TRIAL_ENDING||card.kind==HomeStatusCard.Kind.ENDING||card.kind==HomeStatusCard.Kind.GRACE; val title=when(card.kind){HomeStatusCard.Kind.ALL_WORKS,HomeStatusCard.Kind.TRIAL_ENDING,HomeStatusCard.Kind.ENDING->stringResource(R.string.home_card_all_works);HomeStatusCard.Kind.GRACE->stringResource(R.string.licence_state_grace_title);HomeStatusCard.Kind.NEEDS_CODE->stringResource(if(renew)R.string.renew_expired_title else R.string.home_card_needs_code);HomeStatusCard.Kind.CHECKING_LICENCE->stringResource(R.string.licence_state_checking_title);HomeStatusCard.Kind.NEEDS_CONNECTION->stringResource(R.string.home_card_needs_connection);HomeStatusCard.Kind.NEEDS_FOLDER->stringResource(R.string.home_card_needs_folder);HomeStatusCard.Kind.RECORDING_OFF->stringResource(R.string.home_card_recording_off);HomeStatusCard.Kind.STARTING->stringResource(R.string.home_card_starting)}; val lines=buildList{when(card.kind){HomeStatusCard.Kind.ALL_WORKS,HomeStatusCard.Kind.TRIAL_ENDING,HomeStatusCard.Kind.ENDING,HomeStatusCard.Kind.GRACE->licenceLine(status)?.let{add(it)};HomeStatusCard.Kind.NEEDS_CODE->add(when(status){is LicenceStatus.Expired->if(status.reason==LicenceStatus.Expired.Reason.TRIAL) stringResource(R.string.home_card_needs_code_trial) else status.untilMs?.let{stringResource(R.string.home_card_needs_code_paid_date,formatDay(it))}?:stringResource(R.string.home_card_needs_code_paid);is LicenceStatus.Transferred->stringResource(R.string.licence_state_transferred_body);is LicenceStatus.Revoked->stringResource(R.string.licence_state_revoked_body);else->stringResource(R.string.licence_state_locked_body)});HomeStatusCard.Kind.CHECKING_LICENCE->add(stringResource(R.string.licence_state_checking_body));HomeStatusCard.Kind.NEEDS_CONNECTION->add(stringResource(R.string.home_card_needs_connection_body));HomeStatusCard.Kind.NEEDS_FOLDER->add(stringResource(R.string.home_card_needs_folder_body));HomeStatusCard.Kind.RECORDING_OFF->add(stringResource(R.string.home_card_recording_off_body));HomeStatusCard.Kind.STARTING->add(stringResource(R.string.home_card_starting_body))}; if(card.kind==HomeStatusCard.Kind.TRIAL_ENDING) add(stringResource(R.string.home_card_trial_ending)); if(card.kind==HomeStatusCard.Kind.ENDING) LicenceRenewal.offer(status,System.currentTimeMillis())?.let{add(renewEndingText(it.daysLeft))} }
 // A NONE action gives no label and so no main button, leaving only the pause link when onPause is
 // non-null. The icon checks run in order: ALL_WORKS shows a check, RECORDING_OFF shows pause,
 // code or checking states show a key, other ok kinds show a check, and the rest show a phone.
 // With BUY, a second button still lets the user enter a code.
 val label=when(card.action){HomeStatusCard.Action.ENTER_CODE->stringResource(if(card.kind==HomeStatusCard.Kind.CHECKING_LICENCE)R.string.home_action_licence else R.string.home_action_enter_code);HomeStatusCard.Action.BUY->stringResource(R.string.renew_buy);HomeStatusCard.Action.CONNECT_PHONE->stringResource(R.string.home_action_connect);HomeStatusCard.Action.PICK_FOLDER->stringResource(R.string.home_action_folder);HomeStatusCard.Action.TURN_ON_RECORDING->stringResource(R.string.home_action_turn_on);HomeStatusCard.Action.NONE->null}; CvCard { Row(verticalAlignment=Alignment.CenterVertically,horizontalArrangement=Arrangement.spacedBy(12.dp)){ Icon(when{card.kind==HomeStatusCard.Kind.ALL_WORKS->Icons.Filled.CheckCircle;card.kind==HomeStatusCard.Kind.RECORDING_OFF->Icons.Filled.PauseCircle;card.kind==HomeStatusCard.Kind.NEEDS_CODE||card.kind==HomeStatusCard.Kind.CHECKING_LICENCE->Icons.Filled.Key;ok->Icons.Filled.CheckCircle;else->Icons.Filled.PhoneAndroid},null,modifier=Modifier.size(34.dp),tint=if(ok)LocalCvBrand.current.success else MaterialTheme.colorScheme.primary); Text(title,style=MaterialTheme.typography.headlineSmall) } ; Spacer(Modifier.height(6.dp)); lines.forEach{Text(it,color=MaterialTheme.colorScheme.onSurfaceVariant,style=MaterialTheme.typography.bodyLarge)}; if(card.kind==HomeStatusCard.Kind.STARTING) LinearProgressIndicator(Modifier.fillMaxWidth().padding(top=12.dp)); if(label!=null){Spacer(Modifier.height(12.dp)); Button(onAction,Modifier.fillMaxWidth().heightIn(min=56.dp)){Text(label,style=MaterialTheme.typography.titleMedium)}; if(renew)TextButton(onEnterCode){Text(stringResource(R.string.home_action_enter_code))}} else if(onPause!=null)TextButton(onPause){Text(stringResource(R.string.renew_pause))} } }
/**
 * Returns null for statuses other than trial, active and lifetime, and the caller then adds no
 * line. An active licence in grace shows both the expiry and grace end dates.
 */
@Composable private fun licenceLine(status:LicenceStatus)=when(status){is LicenceStatus.Trial->daysText(status.daysLeft).let{stringResource(R.string.home_card_trial_line,it)};is LicenceStatus.Active->if(status.inGrace)stringResource(R.string.licence_state_grace_body,formatDay(status.untilMs),formatDay(status.graceEndsMs))else stringResource(R.string.home_card_active_line,formatDay(status.untilMs));is LicenceStatus.Lifetime->stringResource(if(status.tester)R.string.licence_state_lifetime_tester else R.string.licence_state_lifetime);else->null}
/**
 * The title shrinks in steps from titleMedium size down to 11 sp to fit one line, and the subtitle
 * is capped at two lines so the paired tiles stay compact.
 */
@Composable private fun HomeTile(icon:ImageVector,title:String,sub:String,modifier:Modifier,onClick:()->Unit)=CvCard(modifier,onClick=onClick,contentPadding=PaddingValues(14.dp)){Icon(icon,null,Modifier.size(28.dp),MaterialTheme.colorScheme.primary);Spacer(Modifier.height(8.dp));BasicText(title,style=MaterialTheme.typography.titleMedium.copy(color=MaterialTheme.colorScheme.onSurface),autoSize=TextAutoSize.StepBased(minFontSize=11.sp,maxFontSize=MaterialTheme.typography.titleMedium.fontSize),maxLines=1);Text(sub,color=MaterialTheme.colorScheme.onSurfaceVariant,style=MaterialTheme.typography.bodySmall,maxLines=2)}
