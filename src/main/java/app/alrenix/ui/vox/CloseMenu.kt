/*
 * Callback that clears the shared menu-open flag, hiding the menu.
 */
package app.alrenix.ui.vox

import androidx.compose.runtime.MutableState

internal class CloseMenu(private val menu: MutableState<Boolean>) : () -> Unit {
  override fun invoke(): Unit {
    menu.value = false
  }
}
