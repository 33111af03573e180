/*
 * Runtime permission checks shared by the notices and the onboarding status.
 */
package app.alrenix.system.permissions

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.PowerManager
import androidx.core.content.ContextCompat

object PermissionChecks {
    fun isGranted(context: Context, permission: String): Boolean =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

    /** Always true below Android 13, where notifications need no runtime permission. */
    fun hasNotificationPermission(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            isGranted(context, Manifest.permission.POST_NOTIFICATIONS)

    fun hasContactsPermission(context: Context): Boolean = isGranted(context, Manifest.permission.READ_CONTACTS)

    fun hasPhoneStatePermission(context: Context): Boolean = isGranted(context, Manifest.permission.READ_PHONE_STATE)

    fun hasCallLogPermission(context: Context): Boolean = isGranted(context, Manifest.permission.READ_CALL_LOG)

    /** Whether the app is exempt from battery optimisation, so the system leaves it running. */
    fun hasBatteryExemption(context: Context): Boolean =
        context.getSystemService(PowerManager::class.java)?.isIgnoringBatteryOptimizations(context.packageName) == true
}
