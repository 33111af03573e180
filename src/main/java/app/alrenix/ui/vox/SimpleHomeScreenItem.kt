/*
 * Turns one slot of the recordings lazy list into a card: the constructor captures the shared
 * list, view model, playback state, context and the opened and deleting selection states. invoke
 * looks up the recording by index and passes it, with all of these, to RecordingCardContent inside
 * a CvCard, so every card shares the same state holders.
 */
package app.alrenix.ui.vox

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import app.alrenix.data.recordings.RecordingsRepository
import app.alrenix.ui.common.CvCard
import app.alrenix.ui.viewmodels.HomeViewModel
import app.alrenix.ui.viewmodels.RecordingPlaybackController

/**
 * Item content for the recordings list: renders the recording at the given
 * index inside a card.
 */
class SimpleHomeScreenItem(
    private val items: List<RecordingsRepository.RecordingItem>,
    private val viewModel: HomeViewModel,
    private val playbackState: State<RecordingPlaybackController.PlaybackState>,
    private val openedState: MutableState<String?>,
    private val context: Context,
    private val deletingState: MutableState<RecordingsRepository.RecordingItem?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or this lookup throws.
        val item = items[index]
        CvCard {
            SimpleHomeScreenRecordingContent(
                item = item,
                viewModel = viewModel,
                playbackState = playbackState,
                opened = openedState,
                context = context,
                deleting = deletingState,
            )
        }
    }
}
