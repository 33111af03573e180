/*
 * Shows the app UI language as a settings navigation row and, on tap, a dialog of radio rows for
 * picking it. The current choice comes from AppLanguage, where an empty code means following the
 * system; the row then names the language the resources actually resolved to. Picking a different
 * option passes its code to AppLanguage.choose and closes the dialog.
 */
package app.alrenix.ui.vox

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Language
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import app.alrenix.R
import app.alrenix.i18n.AppLanguage
import app.alrenix.ui.screens.NavigationRow

/** App UI language navigation row plus its picker. */
@Composable
fun AppLanguageRow() {
    // rememberSaveable keeps the dialog open across configuration changes such as rotation.
    val showLanguages = rememberSaveable { mutableStateOf(false) }
    // Read once straight off the store.
    val chosen = remember { AppLanguage.chosen() }
    // This string comes from the active resources, so it reports the language the UI is really
    // shown in; AppLanguage.of turns it into a code that name() can look up.
    val systemName = AppLanguage.of(stringResource(R.string.app_ui_language))
    // Display name for every language, one lookup per option.
    val names = AppLanguage.languages.associateWith { stringResource(AppLanguage.nameRes(it)) }
    val systemLabel = stringResource(R.string.settings_app_language_system)

    // getValue throws unless AppLanguage.of(code) is one of AppLanguage.languages, so every code
    // shown here must map to one of them.
    fun name(code: String): String = names.getValue(AppLanguage.of(code))

    NavigationRow(
        icon = Icons.Filled.Language,
        label = stringResource(R.string.settings_app_language),
        value = if (chosen.isEmpty()) {
            // With no explicit choice the row wraps the resolved system language's name in the
            // system-value template instead of showing a bare name.
            stringResource(R.string.settings_app_language_system_value, name(systemName))
        } else {
            name(chosen)
        },
        onClick = { showLanguages.value = true },
    )

    // Dismissing or pressing Done only closes the dialog; no choice is saved from either.
    if (showLanguages.value) {
        AlertDialog(
            onDismissRequest = { showLanguages.value = false },
            confirmButton = {
                TextButton(onClick = { showLanguages.value = false }) {
                    Text(stringResource(R.string.done))
                }
            },
            title = { Text(stringResource(R.string.settings_app_language)) },
            text = {
                Column(Modifier.selectableGroup().verticalScroll(rememberScrollState())) {
                    // An empty code in choices is the follow-system option and is labelled with
                    // systemLabel rather than looked up in names.
                    for (code in AppLanguage.choices) {
                        val selected = code == chosen
                        // The whole row is the click target; tapping the option that is already
                        // chosen only closes the dialog, because choose is called only when the
                        // code differs.
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .selectable(
                                    selected = selected,
                                    role = Role.RadioButton,
                                    onClick = {
                                        showLanguages.value = false
                                        if (code != chosen) AppLanguage.choose(code)
                                    },
                                )
                                .padding(vertical = 8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The row handles the click; the radio has none so it is not a
                            // second target.
                            RadioButton(selected = selected, onClick = null)
                            Spacer(Modifier.width(12.dp))
                            Text(if (code.isEmpty()) systemLabel else name(code))
                        }
                    }
                }
            },
        )
    }
}
