/*
 * Callback that passes each contact search string unchanged to the home view model.
 */
package app.alrenix.ui.vox

import app.alrenix.ui.viewmodels.HomeViewModel

internal class SetContactQuery(private val viewModel: HomeViewModel) : (String) -> Unit {
  override fun invoke(query: String): Unit {
    viewModel.setContactQuery(query)
  }
}
