/*
 * The messengers whose calls can be recorded, and which of them are installed. The packages are
 * listed under <queries> in the manifest so that they are visible from Android 11 on.
 */
package app.alrenix.ui.screens

import android.content.Context
import android.content.pm.PackageManager

object VoipAppList {
    private val KNOWN = listOf(
        "com.whatsapp",
        "org.telegram.messenger",
        "org.thoughtcrime.securesms",
        "com.facebook.orca",
        "com.viber.voip",
        "com.skype.raider",
        "com.microsoft.teams",
        "com.discord",
    )

    fun installedCallingApps(context: Context): List<CallingApp> =
        KNOWN.filter { isInstalled(context, it) }.map(::CallingApp)

    private fun isInstalled(context: Context, packageName: String): Boolean = try {
        context.packageManager.getPackageInfo(packageName, 0)
        true
    } catch (_: PackageManager.NameNotFoundException) {
        false
    }
}
