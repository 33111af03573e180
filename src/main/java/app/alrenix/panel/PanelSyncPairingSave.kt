/*
 * Saves a pairing answer in a fixed order: the token first, then an empty queue, then the
 * preferences.
 */
package app.alrenix.panel

import app.alrenix.panel.db.PanelSyncDao
import kotlinx.coroutines.CoroutineScope

/**
 * Persists a completed pairing: store the fresh token, reset the queue,
 * and write the prefs.
 */
internal class PanelSyncPairingSave(
    private val tokens: DeviceTokenStore,
    private val answer: PanelApi.Pairing,
    private val dao: PanelSyncDao,
    private val prefs: PanelPreferences,
    private val now: () -> Long,
) {
    suspend operator fun invoke(@Suppress("UNUSED_PARAMETER") scope: CoroutineScope) {
        tokens.save(answer.deviceToken)
        // The queue is cleared before the prefs are written, so the new pairing starts with no
        // entries.
        dao.clear()
        // The saved time comes from the clock the caller passes, such as PanelSyncNowMillis.
        prefs.savePairing(answer, now())
    }
}
