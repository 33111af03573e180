/*
 * Click handler for a recording row. It first stores the row's display name as the opened item,
 * then pauses, resumes or starts playback, depending on whether the row is active and on the
 * current playback phase.
 */
package app.alrenix.ui.vox

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import app.alrenix.data.recordings.RecordingsRepository
import app.alrenix.ui.viewmodels.HomeViewModel
import app.alrenix.ui.viewmodels.RecordingPlaybackController

internal class PlaybackToggle(
  private val item: RecordingsRepository.RecordingItem,
  private val active: Boolean,
  private val viewModel: HomeViewModel,
  private val opened: MutableState<String?>,
  private val playback: State<RecordingPlaybackController.PlaybackState>,
) : () -> Unit {
  override fun invoke(): Unit {
    opened.value = item.displayName
    // An inactive row, or any phase other than PLAYING or PAUSED, goes to play(item).
    if (active && playback.value.phase == RecordingPlaybackController.Phase.PLAYING) {
      viewModel.pausePlayback()
    } else if (active && playback.value.phase == RecordingPlaybackController.Phase.PAUSED) {
      viewModel.resumePlayback()
    } else {
      viewModel.play(item)
    }
  }
}
