/*
 * The About screen: the pieces of ComposableSingletons.AboutScreenKt laid out in a list, header
 * first, then the credits, licence and privacy sections. The file is not named AboutScreen.kt:
 * the Compose compiler would then generate a class with the same name as that object.
 */
package app.alrenix.ui.vox

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.alrenix.R
import app.alrenix.ui.common.CvScaffold

@Composable
fun AboutScreen(onBack: () -> Unit) {
    BackHandler(onBack = onBack)
    val pieces = ComposableSingletons.AboutScreenKt
    CvScaffold(title = stringResource(R.string.settings_advanced_about), onBack = onBack) { pad ->
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 18.dp, end = 18.dp,
                top = pad.calculateTopPadding() + 8.dp,
                bottom = pad.calculateBottomPadding() + 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item(content = pieces.header)
            item(content = pieces.forkNoticeCard)
            item(content = pieces.creditsLabel)
            item(content = pieces.creditsCard)
            item(content = pieces.licenseLabel)
            item(content = pieces.licenseCard)
            item(content = pieces.privacyLabel)
            item(content = pieces.privacyCard)
        }
    }
}
