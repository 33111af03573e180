/*
 * Renders one recording's entry inside a column: a title, a date and duration line, a play button
 * with an overflow menu, and, for the item now playing, a seek slider and error text. The item
 * counts as current when the shared playback state's activeUri equals its uri. Menu visibility
 * lives in a local remembered flag that the open, close and menu-item actions all share. The
 * caller owns the opened and deleting states, which are passed through to the play action and the
 * menu items.
 */
package app.alrenix.ui.vox

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource

import app.alrenix.R
import app.alrenix.data.recordings.RecordingsRepository
import app.alrenix.ui.viewmodels.HomeViewModel
import app.alrenix.ui.viewmodels.RecordingPlaybackController

@Composable
fun ColumnScope.SimpleHomeScreenRecordingContent(
    item: RecordingsRepository.RecordingItem,
    viewModel: HomeViewModel,
    playbackState: State<RecordingPlaybackController.PlaybackState>,
    opened: MutableState<String?>,
    context: Context,
    deleting: MutableState<RecordingsRepository.RecordingItem?>,
) {
    // The first non-null value wins, in order: contact name, number, VoIP app, then the fallback
    // string.
    val label = item.contactName
        ?: item.number
        ?: item.voipApp
        ?: stringResource(R.string.home_list_call_fallback)
    Text(
        text = label,
        style = MaterialTheme.typography.titleMedium,
    )
    // The total is split into minutes and seconds, so 125 gives 2 and 5. A null duration leaves
    // the label null.
    val durationLabel = item.durationSeconds?.let { seconds ->
        stringResource(
            R.string.home_list_duration,
            seconds / 60,
            seconds % 60,
        )
    }
    // listOfNotNull drops missing parts, so a date alone has no separator, and if both are missing
    // the text is empty.
    val meta = listOfNotNull(item.displayDate, durationLabel).joinToString(" · ")
    Text(
        text = meta,
        style = MaterialTheme.typography.bodySmall,
    )
    val isCurrentItem = playbackState.value.activeUri == item.uri
    // The flag is remembered so the menu stays open across recompositions of this entry.
    val showMenu = remember { mutableStateOf(false) }
    val chooserTitle = stringResource(R.string.home_list_share_chooser)

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Button(
            onClick = remember(item, isCurrentItem, playbackState, viewModel) {
                PlaybackToggle(
                    item = item,
                    active = isCurrentItem,
                    viewModel = viewModel,
                    opened = opened,
                    playback = playbackState,
                )
            },
            content = { PlaybackLabel(isCurrentItem, playbackState)(this) },
        )
        Box {
            IconButton(
                onClick = remember { OpenMenu(showMenu) },
                content = ComposableSingletonsSimpleHomeScreen.moreIcon,
            )
            DropdownMenu(
                expanded = showMenu.value,
                onDismissRequest = remember { CloseMenu(showMenu) },
                content = { MenuItems(context, item, chooserTitle, showMenu, deleting)(this) },
            )
        }
    }
    // The positive-duration check keeps the slider from getting a zero-length range before the
    // length is known.
    if (isCurrentItem && playbackState.value.durationMs > 0) {
        Slider(
            value = playbackState.value.positionMs,
            onValueChange = remember(viewModel) { SeekTo(viewModel) },
            valueRange = 0f..playbackState.value.durationMs,
        )
    }
    // Only the current item shows the error, so other entries stay unaffected.
    if (isCurrentItem && playbackState.value.phase == RecordingPlaybackController.Phase.ERROR) {
        Text(stringResource(R.string.home_list_play_error))
    }
}
