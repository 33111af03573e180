/*
 * Unpairs from the panel, reports whether the disconnect was confirmed, and then clears the busy
 * flag.
 */
package app.alrenix.ui.vox

import android.content.Context
import android.content.res.Resources

import app.alrenix.R
import app.alrenix.panel.PanelSync

internal suspend fun unpairAndReport(
    context: Context,
    onMessage: (String) -> Unit,
    resources: Resources,
    onBusy: (Boolean) -> Unit,
) {
    val confirmed = PanelSync.unpair(context)
    // An unconfirmed unpair is still reported as a disconnection, using the unconfirmed wording.
    onMessage(resources.getString(
        if (confirmed) R.string.company_disconnected else R.string.company_disconnected_unconfirmed
    ))
    onBusy(false)
}
