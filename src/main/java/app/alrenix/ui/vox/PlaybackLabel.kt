/*
 * Composable row content that labels a recording's playback button from the shared playback state.
 */
package app.alrenix.ui.vox

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import app.alrenix.R
import app.alrenix.ui.viewmodels.RecordingPlaybackController

internal class PlaybackLabel(
  private val active: Boolean,
  private val playback: State<RecordingPlaybackController.PlaybackState>,
) {
  @Composable
  operator fun invoke(scope: RowScope): Unit {
    // The label is pause only when this row is active and PLAYING, and opening when it is active
    // and LOADING. Every other case, including PAUSED or an inactive row, shows play.
    Text(text = stringResource(if (active && playback.value.phase == RecordingPlaybackController.Phase.PLAYING) R.string.home_list_pause else if (active && playback.value.phase == RecordingPlaybackController.Phase.LOADING) R.string.home_list_opening else R.string.home_list_play))
  }
}
