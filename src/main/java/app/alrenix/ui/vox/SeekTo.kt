/*
 * Seek callback that truncates the float position, so 12.9 seeks to 12.
 */
package app.alrenix.ui.vox

import app.alrenix.ui.viewmodels.HomeViewModel

internal class SeekTo(private val viewModel: HomeViewModel) : (Float) -> Unit {
  override fun invoke(position: Float): Unit {
    viewModel.seekTo(position.toInt())
  }
}
