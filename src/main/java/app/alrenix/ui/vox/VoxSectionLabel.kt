/*
 * The small label above a group of cards (About, Diagnostics).
 */
package app.alrenix.ui.vox

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Style and color come from the enclosing MaterialTheme; padding is 4 dp at the start and 8 dp on
 * top only, so nothing is added below the label.
 */
@Composable
fun VoxSectionLabel(text: String) {
    Text(
        text = text,
        style = MaterialTheme.typography.labelMedium,
        color = MaterialTheme.colorScheme.primary,
        modifier = Modifier.padding(start = 4.dp, top = 8.dp),
    )
}
