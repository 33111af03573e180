/*
 * Builds the fixed composable pieces of an about screen: a centered header with the app mark,
 * name, version line and tagline, three section labels, a tinted notice card and three icon cards.
 * Each item lambda takes a LazyItemScope that it never reads, so it can be handed to a lazy list's
 * item call as is. The notice card is split in two. The list item builds the outlined Surface, and
 * a separate stored lambda supplies the Surface's content.
 */
@file:Suppress("unused", "ktlint:standard:function-naming")

package app.alrenix.ui.vox

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Code
import androidx.compose.material.icons.filled.Gavel
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import app.alrenix.BuildConfig
import app.alrenix.R

/**
 * Outer holder for the per-screen groups. Because this object is internal, its nested
 * AboutScreenKt group can only be reached from inside the module.
 */
internal object ComposableSingletons {
    /**
     * Each val is initialized once, on the first access of this object. Every list item therefore
     * reuses the same lambda instance instead of building a new one on each recomposition.
     */
    object AboutScreenKt {
        // Header: app mark, name, version and tagline.
        internal val header: @Composable (lazyItemScope: LazyItemScope) -> Unit =
            { lazyItemScope: LazyItemScope ->
                Column(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The 84dp mark tile applies clip before background, so the two-stop gradient
                    // is painted inside the 24dp rounded corners. In the reverse order the
                    // gradient would fill a plain square.
                    Box(
                        modifier =
                            Modifier
                                .size(84.dp)
                                .clip(RoundedCornerShape(24.dp))
                                .background(
                                    Brush.linearGradient(
                                        listOf(Color(0xFF211D33), Color(0xFF0C0C11)),
                                    ),
                                ),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The mark is decorative, so contentDescription is null and screen readers
                        // skip it. The 44dp glyph sits centered in the 84dp tile, which leaves a
                        // 20dp margin on each side: (84 - 44) / 2 = 20.
                        Icon(
                            painter = painterResource(R.drawable.ic_vox_mark),
                            contentDescription = null,
                            modifier = Modifier.size(44.dp),
                            tint = Color(0xFFB4A5FF),
                        )
                    }
                    Spacer(modifier = Modifier.height(12.dp))
                    Text(
                        text = "AlreNix",
                        style = MaterialTheme.typography.headlineMedium,
                        color = MaterialTheme.colorScheme.onBackground,
                    )
                    // Passes a version name and a numeric code as the two format arguments of the
                    // version string resource. The resource decides their order and wording.
                    Text(
                        text = stringResource(R.string.vox_about_version, BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Spacer(modifier = Modifier.height(6.dp))
                    // TextAlign.Center only matters when the tagline wraps. It keeps every wrapped
                    // line centered under the mark, matching the Column's horizontal centering.
                    Text(
                        text = stringResource(R.string.vox_about_tagline),
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        textAlign = TextAlign.Center,
                    )
                }
            }
        /**
         * Each section label passes only a resolved string resource to VoxSectionLabel. This one
         * is for credits; the next two are for license and privacy.
         */
        internal val creditsLabel: @Composable (lazyItemScope: LazyItemScope) -> Unit =
            { lazyItemScope: LazyItemScope ->
                VoxSectionLabel(
                    text = stringResource(R.string
                        .vox_about_credits_title),
                )
            }
        internal val licenseLabel: @Composable (lazyItemScope: LazyItemScope) -> Unit =
            { lazyItemScope: LazyItemScope ->
                VoxSectionLabel(
                    text = stringResource(R.string
                        .vox_about_license_title),
                )
            }
        // Tinted, outlined card holding the fork notice.
        internal val forkNoticeCard: @Composable (lazyItemScope: LazyItemScope) -> Unit =
            { lazyItemScope: LazyItemScope ->
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = MaterialTheme.shapes.large,
                    color = MaterialTheme.colorScheme.primary.copy(alpha = 0.08f),
                    border = BorderStroke(1.dp, MaterialTheme.colorScheme.primary.copy(alpha = 0.3f)),
                    content = forkNoticeContent,
                )
            }
        internal val privacyLabel: @Composable (lazyItemScope: LazyItemScope) -> Unit =
            { lazyItemScope: LazyItemScope ->
                VoxSectionLabel(
                    text = stringResource(R.string
                        .vox_about_privacy_title),
                )
            }
        /**
         * This is the notice Surface's content, so it takes no LazyItemScope: Surface invokes it,
         * not the list. forkNoticeCard reads this property when it runs, not when it is built,
         * so declaring it later in the object does not leave the card empty.
         */
        internal val forkNoticeContent: @Composable() () -> Unit = {
            Column(modifier = Modifier.padding(16.dp), horizontalAlignment = Alignment.Start) {
                // The title, translated body and fixed source line are stacked and start-aligned
                // inside the 16dp padding.
                Text(
                    text = stringResource(R.string.vox_about_fork_title),
                    style = MaterialTheme.typography.titleSmall,
                    color = MaterialTheme.colorScheme.onSurface,
                )
                Spacer(modifier = Modifier.height(6.dp))
                Text(
                    text = stringResource(R.string.vox_about_fork_body),
                    style = MaterialTheme.typography.bodySmall,
                    color =
                        MaterialTheme
                            .colorScheme
                            .onSurfaceVariant,
                )
                // The gap widens from 6dp after the title to 8dp here. This sets the fixed source
                // line apart from the translated body above it.
                Spacer(modifier = Modifier.height(8.dp))
                // Unlike every other text on the screen, this notice is a literal rather than a
                // string resource, so it reads the same in every locale. It uses onSurface instead
                // of onSurfaceVariant so it stands out against the muted body.
                Text(
                    text =
                        "This software is a fork of ShizuCallRecorder, available at " +
                            "https://code.example/upstream/ShizuCallRecorder.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurface,
                )
            }
        }
        /**
         * The three InfoCard items each pair a filled Material icon with a body resource: Lock for
         * privacy, Code for credits and Gavel for license.
         */
        internal val privacyCard: @Composable (lazyItemScope: LazyItemScope) -> Unit =
            { lazyItemScope: LazyItemScope ->
                InfoCard(
                    icon = Icons.Filled.Lock,
                    body = stringResource(R.string
                        .vox_about_privacy_body),
                )
            }
        internal val creditsCard: @Composable (lazyItemScope: LazyItemScope) -> Unit =
            { lazyItemScope: LazyItemScope ->
                InfoCard(
                    icon = Icons.Filled.Code,
                    body = stringResource(R.string
                        .vox_about_credits_body),
                )
            }
        /**
         * The license card is the last item lambda in this group.
         */
        internal val licenseCard: @Composable (lazyItemScope: LazyItemScope) -> Unit =
            { lazyItemScope: LazyItemScope ->
                InfoCard(
                    icon = Icons.Filled.Gavel,
                    body = stringResource(R.string
                        .vox_about_license_body),
                )
            }
    }
}
