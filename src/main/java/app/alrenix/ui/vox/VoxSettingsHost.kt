package app.alrenix.ui.vox

import androidx.compose.runtime.Composable

/**
 * Describes how the Settings surface is hosted: whether it is shown inside a
 * tab ([inTab]) and an optional composable [header].
 */
data class VoxSettingsHost(
    val inTab: Boolean,
    val header: (@Composable () -> Unit)?,
)
