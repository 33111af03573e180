/*
 * Maps a planned USB debugging toggle to one verdict; turning on always proceeds, and only turning
 * off is checked for warnings.
 */
package app.alrenix.integrations.adb

/**
 * Jeden werdykt dla każdego miejsca, które przełącza debugowanie USB.
 *
 * Kolejność ma znaczenie: brak drogi powrotnej wygrywa z offline.
 */
object UsbDebuggingOffGuard {

    fun decide(
        turnOn: Boolean,
        offlineRecordingOn: Boolean,
        wifi: WifiState,
    ): UsbDebuggingOff = when {
        turnOn -> UsbDebuggingOff.PROCEED
        // Checked before offline recording, so turning off with no WiFi and offline recording on
        // gives WARN_NO_WAY_IN.
        wifi == WifiState.NOT_CONNECTED -> UsbDebuggingOff.WARN_NO_WAY_IN
        offlineRecordingOn -> UsbDebuggingOff.WARN_LOSES_OFFLINE
        else -> UsbDebuggingOff.PROCEED
    }
}
