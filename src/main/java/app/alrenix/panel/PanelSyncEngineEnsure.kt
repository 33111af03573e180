/*
 * Hands the reason to the app's PanelSync licence and waits for ensure to return.
 */
package app.alrenix.panel

import android.content.Context

/** Makes sure the licence of [app] is in place for the given reason. */
private class PanelSyncEngineEnsure(private val app: Context) {
    suspend operator fun invoke(reason: String) {
        PanelSync.licence(app).ensure(reason)
    }
}
