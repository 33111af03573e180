/*
 * Reads and writes the source modes for phone calls and for each calling app, stored by name in
 * AppPreferences. An unset or unknown phone mode reads as AUTO.
 */
package app.alrenix.data.voip

import app.alrenix.data.AppPreferences

object SourceModes {
    fun phoneMode(prefs: AppPreferences): SourceMode =
        SourceMode.entries.firstOrNull { it.name == prefs.phoneSourceMode } ?: SourceMode.AUTO

    fun setPhoneMode(prefs: AppPreferences, mode: SourceMode) {
        prefs.phoneSourceMode = mode.name
    }

    fun setAppMode(prefs: AppPreferences, packageName: String, mode: SourceMode) {
        prefs.setAppSourceMode(packageName, mode.name)
    }
}
