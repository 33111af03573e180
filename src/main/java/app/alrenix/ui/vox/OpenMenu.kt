/*
 * Callback that sets the shared menu-open flag to true.
 */
package app.alrenix.ui.vox

import androidx.compose.runtime.MutableState

internal class OpenMenu(private val menu: MutableState<Boolean>) : () -> Unit {
  override fun invoke(): Unit {
    menu.value = true
  }
}
