/*
 * A card of the About screen: an icon beside a paragraph.
 */
package app.alrenix.ui.vox

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import app.alrenix.ui.common.CvCard

/**
 * Shows the icon and the body side by side inside a CvCard; the body wraps within the width left
 * after the icon and the 14 dp gap.
 */
@Composable
fun InfoCard(icon: ImageVector, body: String) {
    CvCard {
        Row {
            // A null content description keeps the icon out of accessibility reading, so only the
            // body text is announced.
            Icon(icon, null, tint = MaterialTheme.colorScheme.primary)
            Spacer(Modifier.width(14.dp))
            Text(body, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}
