/*
 * Holds fixed composable content for the licence screen: button labels, an activation-success card
 * and the licence field's label, prefix and placeholder. Each lambda is a val on a single object,
 * so one instance is built and reused on every recomposition. None captures outer state; strings
 * and brand colours are read when composed, so they follow locale and theme. The lazy-list item
 * reuses the success row by passing it into CvCard.
 */
package app.alrenix.ui.vox

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp

import app.alrenix.R
import app.alrenix.ui.common.CvCard
import app.alrenix.ui.theme.LocalCvBrand

/** Shared, capture-free composable lambdas used by the licence screen. */
internal object ComposableSingletonsLicenceScreen {

    /**
     * Shows renew_buy in titleMedium; renewBuyButtonLabel shows the same string in the default
     * style.
     */
    internal val renewBuyLargeButtonLabel: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.renew_buy),
            style = MaterialTheme.typography.titleMedium
        )
    }

    /**
     * Icon and text are centred vertically and spaced 10 dp apart. The icon has no content
     * description, so the activation text alone carries the message for screen readers. The tint
     * comes from LocalCvBrand where this is composed.
     */
    internal val activatedCardBody: @Composable ColumnScope.() -> Unit = {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Icon(
                imageVector = Icons.Filled.CheckCircle,
                contentDescription = null,
                tint = LocalCvBrand.current.success
            )
            Text(
                stringResource(R.string.licence_activated),
                style = MaterialTheme.typography.titleMedium
            )
        }
    }

    /**
     * Reads activatedCardBody while the object initialises, so that property must stay declared
     * above this one or CvCard would get null.
     */
    internal val activatedCard: @Composable LazyItemScope.() -> Unit = {
        CvCard(content = activatedCardBody)
    }

    internal val clipboardUseButtonLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.licence_clipboard_use))
    }

    internal val fieldLabel: @Composable () -> Unit = {
        Text(stringResource(R.string.licence_field_label))
    }

    /**
     * Prefix and placeholder both use a monospace font.
     */
    internal val fieldPrefix: @Composable () -> Unit = {
        Text(
            stringResource(R.string.licence_field_prefix),
            fontFamily = FontFamily.Monospace
        )
    }

    internal val fieldPlaceholder: @Composable () -> Unit = {
        Text(
            stringResource(R.string.licence_field_placeholder),
            fontFamily = FontFamily.Monospace
        )
    }

    internal val transferInPanelButtonLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.licence_transfer_in_panel))
    }

    internal val renewBuyButtonLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.renew_buy))
    }

    internal val buyButtonLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.licence_buy))
    }

    internal val openPanelButtonLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.licence_open_panel))
    }
}
