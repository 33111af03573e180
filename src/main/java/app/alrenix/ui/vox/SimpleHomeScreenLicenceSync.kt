/*
 * Coroutine block for the home screen that refreshes the licence manager's status, then runs the
 * static stale-licence sync with the context.
 */
package app.alrenix.ui.vox

import android.content.Context
import app.alrenix.licence.LicenceManager
import kotlinx.coroutines.CoroutineScope

internal class SimpleHomeScreenLicenceSync(
  private val licenceManager: LicenceManager,
  private val context: Context,
) : suspend (CoroutineScope) -> Unit {
  override suspend operator fun invoke(scope: CoroutineScope): Unit {
    licenceManager.refreshStatus()
    LicenceManager.syncIfStale(context)
  }
}
