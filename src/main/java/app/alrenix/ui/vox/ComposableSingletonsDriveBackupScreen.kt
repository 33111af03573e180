/*
 * Holds the fixed composable pieces of the Drive backup screen, each built from a string resource
 * plus an optional Material typography style or color, with no parameters or state. Every piece is
 * an object property, so it is created once and each reference gets the same lambda instance. The
 * receiver type of each lambda shows where it is meant to go: LazyItemScope for items in a lazy
 * list, ColumnScope for the body of a column, RowScope for row content such as button labels, and
 * no receiver for plain composable slots. Only `lambda$-708885137` is used inside this object, as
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

internal object ComposableSingletonsDriveBackupScreenKt {
    /**
     * Intro paragraph shown as a list item in bodyLarge style.
     */
    internal val `lambda$-1762758032`: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = stringResource(R.string.drive_intro),
            style = MaterialTheme.typography.bodyLarge,
        )
    }

    /**
     * Card body that lists the three steps in a fixed order, passing DriveStep the numbers 1 to 3
     * with an icon and a text for each.
     */
    internal val `lambda$-708885137`: @Composable ColumnScope.() -> Unit = {
        DriveStep(1, Icons.Filled.AddToDrive, stringResource(R.string.drive_step1))
        DriveStep(2, Icons.Filled.Folder, stringResource(R.string.drive_step2))
        DriveStep(3, Icons.Filled.Menu, stringResource(R.string.drive_step3))
    }

    // Card holding the three setup steps
    internal val `lambda$-532837515`: @Composable LazyItemScope.() -> Unit = {
        CvCard(content = `lambda$-708885137`)
    }

    /**
     * Row heading in titleMedium style.
     */
    internal val `lambda$-904519442`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.drive_pick),
            style = MaterialTheme.typography.titleMedium,
        )
    }

    internal val `lambda$-252190496`: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.drive_get_app))
    }

    /**
     * Shown in onSurfaceVariant with bodyMedium, so it reads as secondary text next to the intro.
     */
    internal val `lambda$-1344895499`: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = stringResource(R.string.drive_when),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
    }

    internal val `lambda$10156514`: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.drive_copy_now))
    }

    internal val `lambda$-1026853887`: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.drive_change))
    }

    /**
     * Uses the theme's error color, which sets this label apart from the neutral ones above.
     */
    internal val `lambda$638790837`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.drive_off),
            color = MaterialTheme.colorScheme.error,
        )
    }

    /**
     * Has no receiver, so it can fill any plain composable slot; the same holds for the next
     * lambda.
     */
    internal val `lambda$493771604`: @Composable () -> Unit = {
        Text(text = stringResource(R.string.drive_off_title))
    }

    internal val `lambda$-652768909`: @Composable () -> Unit = {
        Text(text = stringResource(R.string.drive_off_body))
    }

    /**
     * The next lambda is built the same way but with a different string.
     */
    internal val `lambda$674821371`: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.drive_off_yes))
    }

    internal val `lambda$-1618259655`: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.drive_off_no))
    }
}
