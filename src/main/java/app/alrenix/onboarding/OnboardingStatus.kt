/*
 * A snapshot of the onboarding state: the stored start-flow flags from AppPreferences and the
 * runtime grants that the guided setup asks for. StartRoute picks the start screen from it.
 */
package app.alrenix.onboarding

import android.Manifest
import android.content.Context
import android.os.PowerManager
import app.alrenix.data.AppPreferences
import app.alrenix.system.permissions.PermissionChecks

object OnboardingStatus {
    data class Status(
        val disclaimerAccepted: Boolean,
        val connectionFromHome: Boolean,
        val wizardCompleted: Boolean,
        val adbConnected: Boolean,
        val notificationsGranted: Boolean,
        val contactsGranted: Boolean,
        val phoneStateGranted: Boolean,
        val callLogGranted: Boolean,
        val batteryExempted: Boolean,
    ) {
        /** Every grant and the battery exemption, without the phone connection. */
        fun isCompleteApartFromConnection(): Boolean =
            notificationsGranted && contactsGranted && phoneStateGranted && callLogGranted && batteryExempted

        fun isComplete(): Boolean = adbConnected && isCompleteApartFromConnection()

        @get:JvmName("isCompleteNow")
        val isComplete: Boolean get() = isComplete()
    }

    fun getStatus(context: Context, prefs: AppPreferences): Status {
        fun granted(permission: String) = PermissionChecks.isGranted(context, permission)
        val power = context.getSystemService(PowerManager::class.java)
        return Status(
            disclaimerAccepted = prefs.isDisclaimerAccepted,
            connectionFromHome = prefs.connectionFromHome,
            wizardCompleted = prefs.wizardCompleted,
            adbConnected = prefs.isAdbPaired,
            notificationsGranted = PermissionChecks.hasNotificationPermission(context),
            contactsGranted = granted(Manifest.permission.READ_CONTACTS),
            phoneStateGranted = granted(Manifest.permission.READ_PHONE_STATE),
            callLogGranted = granted(Manifest.permission.READ_CALL_LOG),
            batteryExempted = power?.isIgnoringBatteryOptimizations(context.packageName) == true,
        )
    }
}
