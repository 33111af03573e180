/*
 * Starts a panel sync and tells the user it has started.
 */
package app.alrenix.ui.vox

import android.content.Context
import android.content.res.Resources

import app.alrenix.R
import app.alrenix.panel.PanelSync

internal suspend fun syncNowAndReport(
    context: Context,
    onMessage: (String) -> Unit,
    resources: Resources,
) {
    PanelSync.syncNow(context)
    // The message is sent once the suspend call returns, and its result is never checked.
    onMessage(resources.getString(R.string.company_sync_started))
}
