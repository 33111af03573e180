/*
 * Composable content of a recording's overflow menu, with share and delete entries. Both entries
 * close the menu through the shared flag before doing anything else.
 */
package app.alrenix.ui.vox

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import app.alrenix.R
import app.alrenix.data.recordings.RecordingsRepository

internal class MenuItems(
  private val context: Context,
  private val item: RecordingsRepository.RecordingItem,
  private val shareChooser: String,
  private val menu: MutableState<Boolean>,
  private val deleting: MutableState<RecordingsRepository.RecordingItem?>,
) {
  @Composable
  operator fun invoke(scope: ColumnScope): Unit {
    DropdownMenuItem(text = { Text(stringResource(R.string.home_list_share)) }, onClick = {
      menu.value = false
      // Grants the chooser target read access to the recording's URI
      val share = Intent(Intent.ACTION_SEND).apply { setType("audio/*") }.putExtra(Intent.EXTRA_STREAM, item.uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
      val chooser = Intent.createChooser(share, shareChooser)
      context.startActivity(chooser)
    })
    // Nothing is removed here: the item is only placed in the deleting state.
    DropdownMenuItem(text = { Text(stringResource(R.string.home_list_delete)) }, onClick = {
      menu.value = false
      deleting.value = item
    })
  }
}
