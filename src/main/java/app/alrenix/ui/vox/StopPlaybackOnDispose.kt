/*
 * Stops playback when the disposable effect leaves composition, except while the hosting activity
 * is being recreated for a configuration change.
 */
package app.alrenix.ui.vox

import android.app.Activity
import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import app.alrenix.ui.viewmodels.HomeViewModel

class StopPlaybackOnDispose(
    private val context: Context,
    val viewModel: HomeViewModel,
) : DisposableEffectResult {
    override fun dispose() {
        // Keep playing across configuration changes such as rotation.
        val activity = context as? Activity
        // A non-Activity context gives null here, which still leads to a stop.
        if (activity?.isChangingConfigurations != true) {
            viewModel.stopPlayback()
        }
    }
}
