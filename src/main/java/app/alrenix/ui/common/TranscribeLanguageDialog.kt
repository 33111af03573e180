/*
 * Shows a confirmation dialog that lets the user pick a transcription language before starting.
 * The chosen language key lives in local state. It is seeded from the setting through
 * TranscriptionLabels.preselectedLanguageKey and changed by the dropdown. Pressing the transcribe
 * button passes that key to onConfirm. Cancelling or dismissing calls onDismiss and passes no key.
 */
package app.alrenix.ui.common

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.alrenix.R
import app.alrenix.transcription.TranscriptionLanguageChoice

/**
 * Language confirmation dialog shown before a transcription.
 */
@Composable
fun TranscribeLanguageDialog(
    title: String,
    /**
     * Language setting used to pick the pre-selected entry of the dropdown.
     */
    setting: String?,
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit
) {
    // Re-derive the pre-selected language whenever the setting changes.
    var selectedKey by remember(setting) {
        // Because setting is the remember key, a new setting value replaces any choice the user
        // already made in the open dialog.
        mutableStateOf(TranscriptionLabels.preselectedLanguageKey(setting))
    }

    // Each language option becomes a pair of its encoded key and its localized label, and the
    // pairs are sorted before being wrapped as OptionItem.
    val options = TranscriptionLabels.sortLanguageOptions(
        TranscriptionLabels.LANGUAGE_OPTIONS.map { option ->
            TranscriptionLanguageChoice.encode(option) to stringResource(TranscriptionLabels.languageOf(option))
        }
    ).map { (key, label) -> OptionItem(key, label) }

    // A back press or a tap outside the dialog runs the same onDismiss as the cancel button.
    AlertDialog(
        onDismissRequest = onDismiss,
        icon = {
            Icon(Icons.Default.Info, contentDescription = null)
        },
        title = {
            Text(stringResource(R.string.transcribe_language_title))
        },
        text = {
            Column(modifier = Modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(
                    text = stringResource(R.string.transcribe_language_message, title),
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.padding(bottom = 8.dp)
                )
                // The selected item is found with first, so selectedKey must always equal one of
                // the encoded option keys, or this lookup throws NoSuchElementException.
                M3DropdownField(
                    fieldLabel = stringResource(R.string.transcription_language_label),
                    selected = options.first { it.key == selectedKey },
                    options = options,
                    onSelect = { selectedKey = it.key }
                )
            }
        },
        confirmButton = {
            TextButton(onClick = { onConfirm(selectedKey) }) {
                Text(stringResource(R.string.button_transcribe))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(stringResource(R.string.button_cancel))
            }
        },
        iconContentColor = MaterialTheme.colorScheme.primary
    )
}
