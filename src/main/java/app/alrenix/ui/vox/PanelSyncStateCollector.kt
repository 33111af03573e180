/*
 * Turns a Unit change flow into produceState updates, replacing the produced value with a fresh
 * PanelPreferences snapshot on each signal.
 */
package app.alrenix.ui.vox

import androidx.compose.runtime.ProduceStateScope

import app.alrenix.panel.PanelPreferences

import kotlinx.coroutines.flow.FlowCollector

/**
 * Signals carry no data; only their arrival matters.
 */
internal class PanelSyncStateCollector(
    private val scope: ProduceStateScope<PanelPreferences.Snapshot>,
    private val prefs: PanelPreferences,
) : FlowCollector<Unit> {
    // Each change signal refreshes the produced state with a new snapshot.
    override suspend fun emit(value: Unit) {
        scope.value = prefs.snapshot()
    }
}
