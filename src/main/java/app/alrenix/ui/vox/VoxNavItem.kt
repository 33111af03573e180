package app.alrenix.ui.vox

import androidx.compose.ui.graphics.vector.ImageVector

/** One navigation entry: key, label, icon and an optional badge. */
data class VoxNavItem(
    val key: String,
    val label: String,
    val icon: ImageVector,
    val badge: Boolean = false,
)
