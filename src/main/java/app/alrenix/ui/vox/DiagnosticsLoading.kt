/*
 * Builds the diagnostic sections on the IO dispatcher, then publishes them through a Compose state
 * holder for the screen to read.
 */
package app.alrenix.ui.vox

import android.content.Context

import app.alrenix.data.health.SetupHealth

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadDiagnostics(
    context: Context,
    health: SetupHealth,
    strings: DiagStrings,
    sections: MutableState<List<DiagSection>?>,
) {
    val result = withContext(Dispatchers.IO) {
        buildDiagnostics(context, health, strings)
    }
    // The state changes once, with the finished list, after the IO block returns.
    sections.value = result
}
