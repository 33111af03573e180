/*
 * Answers, for any caller, whether recording may start now, returning true outright when licensing
 * is not required and otherwise deferring to LicenceManager.
 */
package app.alrenix.licence

import android.content.Context

import app.alrenix.utils.AppLogger

/**
 * Process-wide recording gate. Always allows when licensing is not required, and
 * fails open if the licence check throws.
 */
object LicenceGate {
    fun allowsRecording(context: Context): Boolean {
        if (!LicenceConfig.required) return true
        return try {
            LicenceManager.get(context).allowsRecording()
        } catch (e: Exception) {
            // Only the exception's class name is logged, not its message.
            AppLogger.w("CV:Licence", "Gate failed open: ${e.javaClass.simpleName}")
            true
        }
    }
}
