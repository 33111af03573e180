/*
 * The app theme: Material 3 colour schemes built from the palette in Color.kt, the rounded
 * CvShapes, and the semantic brand colours through LocalCvBrand.
 */
package app.alrenix.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf

private val DarkColors = darkColorScheme(
    primary = Violet, onPrimary = Graphite0,
    primaryContainer = VioletCtrDark, onPrimaryContainer = VioletBright,
    secondary = Orchid, tertiary = Cyan, error = Rose,
    background = Graphite0, onBackground = Mist,
    surface = Graphite1, onSurface = Mist,
    surfaceVariant = Graphite3, onSurfaceVariant = MistMuted,
    surfaceContainerLow = Graphite2, surfaceContainer = Graphite3, surfaceContainerHigh = Graphite4,
    outline = GraphiteLine, outlineVariant = GraphiteLineDim,
)

private val LightColors = lightColorScheme(
    primary = VioletDeep, onPrimary = White,
    primaryContainer = VioletCtrLight, onPrimaryContainer = VioletDeep,
    secondary = OrchidDeep, tertiary = CyanDeep, error = RoseDeep,
    background = Paper0, onBackground = Ink,
    surface = Paper1, onSurface = Ink,
    surfaceVariant = Paper3, onSurfaceVariant = InkMuted,
    surfaceContainerLow = Paper2, surfaceContainer = Paper3, surfaceContainerHigh = Paper4,
    outline = PaperLine, outlineVariant = PaperLineDim,
)

private val DarkBrand = CvBrandColors(success = Mint, warning = Amber, info = Cyan, accent = Orchid, highlight = Violet)
private val LightBrand = CvBrandColors(
    success = MintDeep, warning = AmberDeep, info = CyanDeep, accent = OrchidDeep, highlight = VioletDeep, isDark = false,
)

val LocalCvBrand = staticCompositionLocalOf { DarkBrand }

@Composable
fun AlreNixTheme(darkTheme: Boolean = isSystemInDarkTheme(), content: @Composable () -> Unit) {
    CompositionLocalProvider(LocalCvBrand provides if (darkTheme) DarkBrand else LightBrand) {
        MaterialTheme(colorScheme = if (darkTheme) DarkColors else LightColors, shapes = CvShapes, content = content)
    }
}
