/*
 * Reports the current licence status and activates a licence from a code, suspending while
 * activation runs.
 */
package app.alrenix.panel

import app.alrenix.licence.ActivationResult
import app.alrenix.licence.LicenceStatus

interface LicenceActivation {
    fun current(): LicenceStatus

    /** Activates the licence with the given code. */
    suspend fun activate(code: String): ActivationResult
}
