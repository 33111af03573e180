/*
 * Runs the instance status refresh first, then the companion's stale-check sync, always in that
 * order.
 */
package app.alrenix.ui.vox

import android.content.Context

import app.alrenix.licence.LicenceManager

// Refreshes the licence status, then syncs with the server if the stored state is stale
internal fun refreshLicence(manager: LicenceManager, context: Context) {
    manager.refreshStatus()
    LicenceManager.syncIfStale(context)
}
