/*
 * Opens the system settings screens that the setup and diagnostics point the user to.
 */
package app.alrenix.system

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings

private fun open(context: Context, intent: Intent) {
    runCatching { context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
}

/** This app's page in the system settings. */
fun openAppSettings(context: Context) =
    open(context, Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${context.packageName}")))

fun openDeveloperSettings(context: Context) =
    open(context, Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS))

/** Wireless debugging lives in the developer options; the system has no public action for the page itself. */
fun openWirelessDebugging(context: Context) = openDeveloperSettings(context)

/** "About phone", where the build number unlocks the developer options. */
fun openDeviceInfoSettings(context: Context) =
    open(context, Intent(Settings.ACTION_DEVICE_INFO_SETTINGS))
