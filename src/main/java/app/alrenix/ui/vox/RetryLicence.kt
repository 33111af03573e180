/*
 * Asks PanelSync to retry the licence and reports only success, then clears the busy flag.
 */
package app.alrenix.ui.vox

import android.content.Context
import android.content.res.Resources

import app.alrenix.R
import app.alrenix.panel.PanelSync

internal suspend fun retryLicence(
    context: Context,
    onMessage: (String) -> Unit,
    resources: Resources,
    onBusy: (Boolean) -> Unit,
) {
    val outcome = PanelSync.retryLicence(context)
    // A failed retry shows no message; the caller just sees busy end.
    if (outcome.works) {
        onMessage(resources.getString(R.string.company_licence_ok))
    }
    onBusy(false)
}
