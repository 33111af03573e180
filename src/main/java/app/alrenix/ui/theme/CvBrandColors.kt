package app.alrenix.ui.theme

import androidx.compose.ui.graphics.Color

/** Семантические цвета сверх M3-ColorScheme. */
data class CvBrandColors(
    val success: Color,
    val warning: Color,
    val info: Color,
    val accent: Color,
    val highlight: Color,
    val live: Color = highlight,
    val isDark: Boolean = true,
)
