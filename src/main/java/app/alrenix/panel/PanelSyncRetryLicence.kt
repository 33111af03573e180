/*
 * Runs one licence check: reads the stored licence code from PanelPreferences and passes it to the
 * licence helper's ensure call, returning that call's outcome unchanged when it succeeds.
 */
package app.alrenix.panel

import android.content.Context
import app.alrenix.utils.AppLogger
import java.util.concurrent.CancellationException

/**
 * One pass of the company licence retry. Failures are logged and reported
 * as [CompanyLicence.Outcome.FAILED]; only cancellation is rethrown.
 */
internal suspend fun retryLicenceWork(context: Context): CompanyLicence.Outcome {
    val ctx = context.applicationContext
    return try {
        PanelSync.licence(ctx).ensure(PanelPreferences(ctx).licenceCode, true)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // Only the exception's class name is logged, not its message.
        AppLogger.w("CV:PanelSync", "Company licence retry failed: ${e.javaClass.simpleName}")
        CompanyLicence.Outcome.FAILED
    }
}
