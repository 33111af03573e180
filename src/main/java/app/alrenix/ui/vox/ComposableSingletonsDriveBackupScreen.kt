/*
 * Holds the fixed composable pieces of the Drive backup screen, each built from a string resource
 * plus an optional Material typography style or color, with no parameters or state. Every piece is
 * an object property, so it is created once and each reference gets the same lambda instance. The
 * receiver type of each lambda shows where it is meant to go: LazyItemScope for items in a lazy
 * list, ColumnScope for the body of a column, RowScope for row content such as button labels, and
 * no receiver for plain composable slots. Only stepsCardBody is used inside this object, as
 * the body of the card.
 */
package app.alrenix.ui.vox

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddToDrive
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import app.alrenix.R
import app.alrenix.ui.common.CvCard

internal object ComposableSingletonsDriveBackupScreen {
    /**
     * Intro paragraph shown as a list item in bodyLarge style.
     */
    internal val intro: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = stringResource(R.string.drive_intro),
            style = MaterialTheme.typography.bodyLarge,
        )
    }

    /**
     * Card body that lists the three steps in a fixed order, passing DriveStep the numbers 1 to 3
     * with an icon and a text for each.
     */
    internal val stepsCardBody: @Composable ColumnScope.() -> Unit = {
        DriveStep(1, Icons.Filled.AddToDrive, stringResource(R.string.drive_step1))
        DriveStep(2, Icons.Filled.Folder, stringResource(R.string.drive_step2))
        DriveStep(3, Icons.Filled.Menu, stringResource(R.string.drive_step3))
    }

    // Card holding the three setup steps
    internal val stepsCard: @Composable LazyItemScope.() -> Unit = {
        CvCard(content = stepsCardBody)
    }

    /**
     * Row heading in titleMedium style.
     */
    internal val pickButtonLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.drive_pick),
            style = MaterialTheme.typography.titleMedium,
        )
    }

    internal val getAppButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.drive_get_app))
    }

    /**
     * Shown in onSurfaceVariant with bodyMedium, so it reads as secondary text next to the intro.
     */
    internal val whenNotice: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = stringResource(R.string.drive_when),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
    }

    internal val copyNowButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.drive_copy_now))
    }

    internal val changeButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.drive_change))
    }

    /**
     * Uses the theme's error color, which sets this label apart from the neutral ones above.
     */
    internal val offButtonLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.drive_off),
            color = MaterialTheme.colorScheme.error,
        )
    }

    /**
     * Has no receiver, so it can fill any plain composable slot; the same holds for the next
     * lambda.
     */
    internal val offTitle: @Composable () -> Unit = {
        Text(text = stringResource(R.string.drive_off_title))
    }

    internal val offBody: @Composable () -> Unit = {
        Text(text = stringResource(R.string.drive_off_body))
    }

    /**
     * The next lambda is built the same way but with a different string.
     */
    internal val offYesButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.drive_off_yes))
    }

    internal val offNoButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.drive_off_no))
    }
}
