/*
 * Shows the first onboarding step. A scaffold with empty main content carries a bottom panel
 * holding a terms notice, two link buttons that open the terms and privacy pages, and a full-width
 * accept button. Nothing is stored here: accepting only calls the caller's onAccepted, so the
 * caller decides what follows.
 */
package app.alrenix.ui.vox

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import app.alrenix.R
import app.alrenix.licence.LicenceConfig
import app.alrenix.ui.common.CvScaffold

@Composable
fun WelcomeFlow(onAccepted: () -> Unit) {
    // Read during composition because LocalContext cannot be read inside an onClick lambda. The
    // captured value is passed to openUrl later.
    val context = LocalContext.current
    // The step number 1 is formatted into start_step. The trailing empty lambda leaves the body
    // blank, so all content lives in bottomPanel.
    CvScaffold(
        topTitle = "AlreNix",
        instructionMain = stringResource(R.string.start_step, 1),
        bottomPanel = {
            Surface(color = MaterialTheme.colorScheme.background) {
                // navigationBarsPadding keeps the buttons clear of the system navigation bar.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .navigationBarsPadding()
                        .padding(start = 20.dp, top = 8.dp, end = 20.dp, bottom = 16.dp),
                ) {
                    Text(
                        text = stringResource(R.string.start_welcome_terms),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Row {
                        TextButton(onClick = { openUrl(context, LicenceConfig.termsUrl) }) {
                            Text(stringResource(R.string.licence_terms))
                        }
                        TextButton(onClick = { openUrl(context, LicenceConfig.privacyUrl) }) {
                            Text(stringResource(R.string.licence_privacy))
                        }
                    }
                    // heightIn sets only a 58dp minimum, so the button can grow taller at larger
                    // font scales instead of clipping its label.
                    Button(
                        onClick = onAccepted,
                        modifier = Modifier.fillMaxWidth().heightIn(min = 58.dp),
                    ) { Text(stringResource(R.string.start_i_accept)) }
                }
            }
        },
    ) {}
}
