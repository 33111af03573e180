/*
 * Builds the API client, preferences, token store, queue DAO, texts and licence from the
 * application context. It hands them with the raw code to PanelSync.pairWith and returns its
 * outcome.
 */
package app.alrenix.panel

import android.content.Context
import androidx.work.ExistingPeriodicWorkPolicy
import app.alrenix.panel.db.PanelSyncDatabase
import kotlinx.coroutines.CoroutineScope

/** Pairs this device with [rawCode] and schedules the periodic sync once paired. */
private class PanelSyncPair(
    private val context: Context,
    private val rawCode: String,
) {
    suspend operator fun invoke(@Suppress("UNUSED_PARAMETER") scope: CoroutineScope): PanelSync.PairOutcome {
        val app = context.applicationContext
        return PanelSync.pairWith(
            rawCode,
            PanelApi(PanelSync.baseUrl),
            PanelSync.deviceDescription(app),
            PanelPreferences(app),
            DeviceTokenStore.forApp(app),
            PanelSyncDatabase.get(app).dao(),
            PanelTexts(app),
            PanelSync.licence(app),
        ) {
            // pairWith decides when this trailing lambda runs; CANCEL_AND_REENQUEUE replaces any
            // existing periodic work of that name.
            PanelSyncScheduler.ensurePeriodic(app, ExistingPeriodicWorkPolicy.CANCEL_AND_REENQUEUE)
        }
    }
}
