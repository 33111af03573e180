/*
 * Queues older items between from and until through PanelSync and reports how many were added.
 */
package app.alrenix.ui.vox

import android.content.Context
import android.content.res.Resources

import app.alrenix.R
import app.alrenix.panel.PanelSync

internal suspend fun enqueueOlderAndReport(
    context: Context,
    from: Long,
    until: Long,
    onMessage: (String) -> Unit,
    resources: Resources,
) {
    val added = PanelSync.enqueueOlder(context, from, until)
    // A positive count fills the format argument, so 3 gives the added message with 3, while zero
    // or less shows the none message.
    onMessage(if (added > 0) {
        resources.getString(R.string.company_older_added, added)
    } else {
        resources.getString(R.string.company_older_none)
    })
}
