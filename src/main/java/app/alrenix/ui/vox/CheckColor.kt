/*
 * The tone of a diagnostic status, from the brand colours: OK green, WARN amber, FAIL the error
 * colour, PENDING the info colour, INFO muted.
 */
package app.alrenix.ui.vox

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import app.alrenix.ui.theme.LocalCvBrand

@Composable
internal fun checkColor(status: CheckStatus): Color {
    val brand = LocalCvBrand.current
    return when (status) {
        CheckStatus.OK -> brand.success
        CheckStatus.WARN -> brand.warning
        CheckStatus.FAIL -> MaterialTheme.colorScheme.error
        CheckStatus.PENDING -> brand.info
        CheckStatus.INFO -> MaterialTheme.colorScheme.onSurfaceVariant
    }
}
