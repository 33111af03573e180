/*
 * Sends both the permissions route and the phone connection route to the single guided setup
 * screen.
 */
package app.alrenix.ui.vox

import androidx.compose.runtime.Composable

import app.alrenix.onboarding.OnboardingStatus

@Composable
fun EasyPermissionsScreen(
    status: OnboardingStatus.Status,
    onRefresh: () -> Unit,
) = GuidedPhoneSetupScreen(onRefresh = onRefresh)

/**
 * Only onBack is passed on to the guided screen.
 */
@Composable
fun PhoneConnectionScreen(onBack: () -> Unit) = GuidedPhoneSetupScreen(onBack = onBack)
