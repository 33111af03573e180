/*
 * Holds fixed pieces of Compose UI content for the panel sync screen, each a composable lambda
 * that draws one localized Text or a progress spinner. All values live in one Kotlin object, so
 * every lambda is created once and the same instance is handed out on each use. None of them take
 * parameters or keep state. Strings and theme colors are looked up only when a lambda is composed,
 * so they follow the current locale and enclosing MaterialTheme.
 */
package app.alrenix.ui.vox

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import app.alrenix.R

/**
 * Members are internal, so only code in this module can read them; each one is built once, when
 * the object is first accessed.
 */
object ComposableSingletonsPanelSyncScreen {
    /**
     * The RowScope receiver lets this lambda be passed to any slot whose content runs in a row
     * scope, such as Material3 button content.
     */
    internal val revokedOkButtonLabel: @Composable RowScope.() -> Unit =
        { ->
            Text(
                text = stringResource(R.string.company_revoked_ok),
            )
        }

    /**
     * The LazyItemScope receiver fits it as the body of one lazy list item; it shows only an
     * indeterminate spinner with default size and color.
     */
    internal val busySpinner: @Composable LazyItemScope.() -> Unit =
        { ->
            CircularProgressIndicator()
        }

    /**
     * Uses the bodySmall style and onSurfaceVariant color, both read from the theme in effect
     * where the item is composed.
     */
    internal val connectedNote: @Composable LazyItemScope.() -> Unit =
        { ->
            Text(
                text = stringResource(R.string.company_note_connected),
                style =
                    MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }

    /**
     * Has no receiver, so it suits any plain composable slot rather than row or list item content.
     */
    internal val pairFieldLabel: @Composable () -> Unit =
        { ->
            Text(
                text = stringResource(R.string.company_pair_field),
            )
        }

    internal val pairButtonLabel: @Composable RowScope.() -> Unit =
        { ->
            Text(
                text = stringResource(R.string.company_pair_button),
            )
        }

    internal val licenceRetryButtonLabel: @Composable RowScope.() -> Unit =
        { ->
            Text(
                text = stringResource(R.string.company_licence_retry),
            )
        }

    internal val syncNowButtonLabel: @Composable RowScope.() -> Unit =
        { ->
            Text(
                text = stringResource(R.string.company_sync_now),
            )
        }

    internal val olderButtonLabel: @Composable RowScope.() -> Unit =
        { ->
            Text(
                text = stringResource(R.string.company_older),
            )
        }

    /**
     * The error color from the color scheme sets this label apart from the neutral labels above.
     */
    internal val disconnectButtonLabel: @Composable RowScope.() -> Unit =
        { ->
            Text(
                text = stringResource(R.string.company_disconnect),
                color = MaterialTheme.colorScheme.error,
            )
        }

    internal val disconnectTitle: @Composable () -> Unit =
        { ->
            Text(
                text = stringResource(R.string.company_disconnect_title),
            )
        }

    internal val disconnectBody: @Composable () -> Unit =
        { ->
            Text(
                text = stringResource(R.string.company_disconnect_body),
            )
        }

    /**
     * Also uses the error color, matching the disconnect label.
     */
    internal val disconnectConfirmButtonLabel: @Composable RowScope.() -> Unit =
        { ->
            Text(
                text = stringResource(R.string.company_disconnect_confirm),
                color = MaterialTheme.colorScheme.error,
            )
        }

    internal val disconnectCancelButtonLabel: @Composable RowScope.() -> Unit =
        { ->
            Text(
                text = stringResource(R.string.general_cancel),
            )
        }

    internal val olderAddButtonLabel: @Composable RowScope.() -> Unit =
        { ->
            Text(
                text = stringResource(R.string.company_older_add),
            )
        }

    /**
     * Same text as the cancel label above, kept as a separate instance.
     */
    internal val olderCancelButtonLabel: @Composable RowScope.() -> Unit =
        { ->
            Text(
                text = stringResource(R.string.general_cancel),
            )
        }

    /**
     * Padding of 24 dp at the start, 16 dp at the top and 12 dp at the end surrounds the text; the
     * bottom gets none.
     */
    internal val olderTitle: @Composable () -> Unit =
        { ->
            Text(
                text = stringResource(R.string.company_older_title),
                modifier = Modifier.padding(start = 24.dp, top = 16.dp, end = 12.dp),
            )
        }
}

/** The progress spinner the company account screen shows while an action runs. */
@Composable
internal fun LazyItemScope.CompanySyncBusyIndicator() = ComposableSingletonsPanelSyncScreen.busySpinner(this)
