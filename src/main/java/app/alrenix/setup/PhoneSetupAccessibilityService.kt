/*
 * The setup helper: an accessibility service that would open Wireless debugging and read the
 * pairing code. The helper route is off (PhoneSetup.HELPER_AVAILABLE), so the service is not
 * declared; PhoneSetup names its ComponentName and tells a connected helper to finish.
 */
package app.alrenix.setup

import android.accessibilityservice.AccessibilityService
import android.content.Intent
import android.view.accessibility.AccessibilityEvent

class PhoneSetupAccessibilityService : AccessibilityService() {
    override fun onServiceConnected() {
        instance = this
    }

    override fun onUnbind(intent: Intent?): Boolean {
        instance = null
        return super.onUnbind(intent)
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) = Unit

    override fun onInterrupt() = Unit

    companion object {
        @Volatile private var instance: PhoneSetupAccessibilityService? = null

        /** Turns a connected helper off, whatever the outcome, so it holds no rights after setup. */
        fun finishIfConnected(success: Boolean) {
            instance?.let {
                instance = null
                it.disableSelf()
            }
        }
    }
}
