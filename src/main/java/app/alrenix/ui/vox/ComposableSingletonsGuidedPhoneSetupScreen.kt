/*
 * Holds a setup screen's fixed text pieces as composable lambdas, created once in an object so
 * callers reuse the same instances rather than building new lambdas on each recomposition. Each
 * one renders a single string resource, looked up during composition, and its receiver type
 * (RowScope, LazyItemScope or none) decides which kind of slot accepts it.
 */
package app.alrenix.ui.vox

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import app.alrenix.R

internal object ComposableSingletonsGuidedPhoneSetupScreen {
    /**
     * The RowScope receiver matches the content slot of Material 3 buttons, so this and the other
     * RowScope values can be passed straight in as button content.
     */
    val stopButtonLabel: @Composable RowScope.() -> Unit = { Text(text = stringResource(R.string.start_connect_stop)) }

    val helperManualButtonLabel: @Composable RowScope.() -> Unit = { Text(text = stringResource(R.string.start_connect_helper_manual)) }

    val helperBlockedButtonLabel: @Composable RowScope.() -> Unit = { Text(text = stringResource(R.string.start_connect_helper_blocked)) }

    val manualRetryButtonLabel: @Composable RowScope.() -> Unit = { Text(text = stringResource(R.string.start_connect_manual_retry)) }

    /**
     * The LazyItemScope receiver fits a lazy list item, and the muted colour with the small style
     * sets the text apart as a notice.
     */
    val keptNotice: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = stringResource(R.string.start_connect_kept),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
    }

    val appSettingsButtonLabel: @Composable RowScope.() -> Unit = { Text(text = stringResource(R.string.start_connect_app_settings)) }

    val disclosureTitle: @Composable () -> Unit = { Text(text = stringResource(R.string.start_connect_disclosure_title)) }

    val disclosureBody: @Composable () -> Unit = { Text(text = stringResource(R.string.start_connect_disclosure_body)) }

    val disclosureYesButtonLabel: @Composable RowScope.() -> Unit = { Text(text = stringResource(R.string.start_connect_disclosure_yes)) }

    val restrictedTitle: @Composable () -> Unit = { Text(text = stringResource(R.string.start_connect_restricted_title)) }

    val restrictedFinishButtonLabel: @Composable RowScope.() -> Unit = { Text(text = stringResource(R.string.start_connect_restricted_finish)) }

    val disclosureNoButtonLabel: @Composable RowScope.() -> Unit = { Text(text = stringResource(R.string.start_connect_disclosure_no)) }

    val restrictedBody: @Composable () -> Unit = { Text(text = stringResource(R.string.start_connect_restricted_body)) }

    /**
     * Renders the same resource as appSettingsButtonLabel, so editing that string changes both
     * labels.
     */
    val restrictedAppSettingsButtonLabel: @Composable RowScope.() -> Unit = { Text(text = stringResource(R.string.start_connect_app_settings)) }
}
