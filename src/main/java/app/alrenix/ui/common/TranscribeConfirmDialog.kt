/*
 * Turns a duration in milliseconds into a localized time estimate and shows a confirm dialog that
 * can put that estimate in its title. The caller formats the estimate with formatEstimate, which
 * needs a composition because it reads string resources, and passes the result to
 * TranscribeConfirmDialog. The dialog keeps the "Don't ask again" state itself and hands it to
 * onConfirm. Dismissing the dialog does not report the checkbox.
 */
package app.alrenix.ui.common

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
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
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

import app.alrenix.R

/**
 * "Start transcription?" confirm dialog: a plain confirm/cancel with a
 * "Don't ask again" checkbox.
 */

private const val MINUTES_PER_HOUR = 60
/**
 * Declared as Long so the rounding in quotedMinutes is done in Long arithmetic before it is
 * narrowed to Int.
 */
private const val MS_PER_MINUTE = 60_000L

/**
 * Rounds up to whole minutes, so the text never shows less time than the estimate. For example,
 * 90_000 ms is 2 minutes and 3_660_000 ms is 61 minutes.
 */
@Composable
fun formatEstimate(ms: Long): String =
    ms.quotedMinutes().let { minutes ->
        when {
            // Compares the raw milliseconds, not the rounded minutes. Zero, negative values and
            // anything up to 59_999 ms all use the under-a-minute text, although 59_999 would
            // round to 1 minute.
            ms < MS_PER_MINUTE -> {
                stringResource(R.string.transcribe_estimate_under_minute)
            }

            minutes < MINUTES_PER_HOUR -> {
                stringResource(R.string.transcribe_estimate_minutes, minutes)
            }

            else -> {
                // Splits the rounded minutes into hours and remaining minutes. For example, 61
                // minutes becomes 1 and 1, and 125 becomes 2 and 5.
                stringResource(
                    R.string.transcribe_estimate_hours,
                    minutes / MINUTES_PER_HOUR,
                    minutes % MINUTES_PER_HOUR,
                )
            }
        }
    }

/** Duration in whole minutes, rounded up; 0 for non-positive durations. */
fun Long.quotedMinutes(): Int =
    if (this <= 0) {
        // For positive values this is ceiling division. For example, 60_001 ms gives (60_001 +
        // 59_999) / 60_000 = 2.
        0
    } else {
        ((this + MS_PER_MINUTE - 1) / MS_PER_MINUTE).toInt()
    }

/**
 * The "Start transcription?" dialog.
 * [estimate] is a pre-formatted duration string shown in the title
 * (null → generic "size unknown" title).
 * [onConfirm] receives the state of the "Don't ask again" checkbox.
 */
@Composable
fun TranscribeConfirmDialog(
    title: String,
    estimate: String?,
    isFirstRun: Boolean = false,
    onDismiss: () -> Unit,
    onConfirm: (dontAskAgain: Boolean) -> Unit,
) {
    // Nothing is stored outside composition, so the box starts unchecked each time the dialog
    // enters composition.
    var dontAskAgain by remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = onDismiss,
        icon = {
            Icon(Icons.Filled.Info, contentDescription = null)
        },
        title = {
            Text(
                when {
                    // A first run takes priority, so the estimate is ignored even when one is
                    // given.
                    isFirstRun -> {
                        stringResource(R.string.transcribe_confirm_title_first_run)
                    }

                    estimate != null -> {
                        stringResource(R.string.transcribe_confirm_title, estimate)
                    }

                    else -> {
                        stringResource(R.string.transcribe_confirm_title_unknown)
                    }
                },
            )
        },
        text = {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // Puts the item title into the body message. The estimate appears only in the
                // dialog title.
                Text(stringResource(R.string.transcribe_confirm_message, title))
                // Making the whole row toggleable gives the label a tap target and makes the row
                // announce itself as one checkbox.
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .padding(top = 16.dp)
                            .toggleable(
                                value = dontAskAgain,
                                role = Role.Checkbox,
                                onValueChange = { dontAskAgain = it },
                            ),
                ) {
                    // Passing null for onCheckedChange leaves the row's toggleable as the only
                    // handler, so one tap cannot toggle the value twice.
                    Checkbox(checked = dontAskAgain, onCheckedChange = null)
                    Text(
                        stringResource(R.string.transcribe_confirm_dont_ask),
                        style = MaterialTheme.typography.bodyMedium,
                        modifier = Modifier.padding(start = 8.dp),
                    )
                }
            }
        },
        confirmButton = {
            TextButton(onClick = { onConfirm(dontAskAgain) }) {
                // Passes the checkbox state captured at the moment of the click.
                Text(stringResource(R.string.transcribe_confirm_yes))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                // Reuses onDismiss, so Cancel behaves the same as tapping outside the dialog or
                // pressing back.
                Text(stringResource(R.string.transcribe_confirm_no))
            }
        },
    )
}
