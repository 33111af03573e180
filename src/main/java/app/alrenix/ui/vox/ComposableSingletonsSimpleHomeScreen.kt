/*
 * Holds fixed Compose content blocks for the home screen: most render one localized string from
 * resources as Text, one shows an indeterminate progress spinner, and one shows an overflow icon.
 * Each block captures no state, so a single instance stored in a property is reused wherever it is
 * passed. Receiver types limit where each can go: RowScope blocks fit row-scoped slots,
 * LazyItemScope fits lazy-list item content, and plain blocks fit slots with no receiver.
 */
package app.alrenix.ui.vox

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import app.alrenix.R

/**
 * Properties are built once, on first access to the object, and then kept for reuse.
 */
internal object ComposableSingletonsSimpleHomeScreen {
    /**
     * The RowScope receiver is only needed to match a row-scoped slot type; Text never uses the
     * scope.
     */
    val whatsNewOkButtonLabel: @Composable RowScope.() -> Unit =
        @Composable {
            Text(text = stringResource(
                R.string.home_whats_new_ok)
            )
        }

    val updateBannerButtonLabel: @Composable RowScope.() -> Unit =
        @Composable {
            Text(text = stringResource(
                R.string.home_update_banner_button)
            )
        }

    val recentAllButtonLabel: @Composable RowScope.() -> Unit =
        @Composable {
            Text(text = stringResource(
                R.string.home_recent_all)
            )
        }

    val searchLabel: @Composable () -> Unit =
        @Composable {
            Text(text = stringResource(
                R.string.home_list_search)
            )
        }

    /**
     * CircularProgressIndicator is called without a progress value, so it spins with no set end.
     */
    val loadingSpinner: @Composable (LazyItemScope.() -> Unit) =
        @Composable {
            CircularProgressIndicator()
        }

    val emptyCheckButtonLabel: @Composable RowScope.() -> Unit =
        @Composable {
            Text(text = stringResource(
                R.string.home_list_empty_check)
            )
        }

    /**
     * The content description comes from resources so accessibility services read a localized
     * label.
     */
    val moreIcon: @Composable () -> Unit =
        @Composable {
            Icon(
                imageVector = Icons.Filled.MoreVert,
                contentDescription = stringResource(
                    R.string.home_list_more)
            )
        }

    val shareLabel: @Composable () -> Unit =
        @Composable {
            Text(text = stringResource(
                R.string.home_list_share)
            )
        }

    val deleteLabel: @Composable () -> Unit =
        @Composable {
            Text(text = stringResource(
                R.string.home_list_delete)
            )
        }

    val deleteTitle: @Composable () -> Unit =
        @Composable {
            Text(text = stringResource(
                R.string.home_list_delete_title)
            )
        }

    val deleteBody: @Composable () -> Unit =
        @Composable {
            Text(text = stringResource(
                R.string.home_list_delete_body)
            )
        }

    /**
     * Reads the same string as deleteLabel, but its RowScope receiver lets it fill a slot whose
     * type deleteLabel cannot match.
     */
    val deleteButtonLabel: @Composable RowScope.() -> Unit =
        @Composable {
            Text(text = stringResource(
                R.string.home_list_delete)
            )
        }

    val cancelButtonLabel: @Composable RowScope.() -> Unit =
        @Composable {
            Text(text = stringResource(
                R.string.home_list_cancel)
            )
        }

    val enterCodeButtonLabel: @Composable RowScope.() -> Unit =
        @Composable {
            Text(text = stringResource(
                R.string.home_action_enter_code)
            )
        }

    /**
     * The label text is re-read from resources on each composition, so it follows configuration
     * changes such as locale.
     */
    val pauseRecordingButtonLabel: @Composable RowScope.() -> Unit =
        @Composable {
            Text(text = stringResource(
                R.string.home_pause_recording)
            )
        }
}
