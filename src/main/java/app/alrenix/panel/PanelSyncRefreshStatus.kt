/*
 * Asks the PanelSync engine for the status text and returns that text.
 */
package app.alrenix.panel

import android.content.Context
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope

/**
 * Refreshes the sync status text. Any failure yields the fixed
 * unexpected-error text; cancellation is rethrown.
 */
internal class PanelSyncRefreshStatus(private val context: Context) {
    suspend operator fun invoke(@Suppress("UNUSED_PARAMETER") scope: CoroutineScope): String =
        try {
            PanelSync.engine(context).refreshStatus()
        } catch (cancellation: CancellationException) {
            // Kotlin coroutine cancellation uses this same JVM type, so rethrowing it stops
            // cancellation from showing up as an error text.
            throw cancellation
        } catch (t: Throwable) {
            // Throwable is caught, so errors as well as exceptions become this text.
            PanelTexts(context).unexpected
        }
}
