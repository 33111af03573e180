/*
 * Each call counts one return to guided phone setup, then keeps calling refresh with the shared
 * status and connection state until the coroutine is cancelled.
 */
package app.alrenix.ui.vox

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import app.alrenix.onboarding.OnboardingStatus

import kotlinx.coroutines.delay

internal suspend fun pollGuidedSetup(
    returned: MutableIntState,
    context: Context,
    onRefresh: () -> Unit,
    status: MutableState<OnboardingStatus.Status>,
    connected: MutableState<Boolean>,
) {
    // Count this return, then refresh once a second until the coroutine is cancelled
    returned.intValue = returned.intValue + 1

    // The loop has no exit, so the caller must cancel the coroutine; the delay is where
    // cancellation takes effect.
    while (true) {
        refresh(context, onRefresh, status, connected)
        delay(1_000)
    }
}
