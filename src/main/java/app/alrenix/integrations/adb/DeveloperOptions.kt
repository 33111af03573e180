package app.alrenix.integrations.adb

import android.content.Context
import android.provider.Settings

object DeveloperOptions {
    /** True only when the setting is present and 0; a missing setting does not count as off. */
    fun isExplicitlyDisabled(context: Context): Boolean =
        Settings.Global.getInt(context.contentResolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, -1) == 0
}
