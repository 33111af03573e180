/*
 * Picks one readiness notice from debugging, Wi-Fi, loopback and recovery state. The when chain
 * takes the first matching branch, so branch order is the priority.
 */
package app.alrenix.services.recording

import app.alrenix.integrations.adb.LoopbackBorrowPolicy
import app.alrenix.integrations.adb.UsbDebuggingState
import app.alrenix.integrations.adb.WifiState

/**
 * Why the pre-record readiness indicator reads the way it does right now.
 * Several problems can be true at once; [Companion.of] picks the single notice
 * to show.
 */
enum class ReadinessNotice {
    READY,
    READY_OFFLINE_PAUSED,
    STARTING,
    NO_DEBUGGING,
    NEEDS_WIFI,
    NEEDS_WIFI_TO_RESTART,
    WD_OFF_BY_USER,
    PAIRING_LOST,
    STUCK;

    companion object {
        /**
         * Derives the notice in priority order: ready states first, then missing
         * Wi-Fi, lost pairing, no debugging at all, wireless debugging switched off
         * by the user, a stuck recovery, and otherwise [STARTING].
         */
        fun of(
            ready: Boolean,
            recoveryStuck: Boolean,
            usbDebugging: UsbDebuggingState,
            wirelessDebuggingOn: Boolean,
            wifi: WifiState,
            loopbackArmed: Boolean,
            hasGrant: Boolean,
            wirelessDebuggingOffByUser: Boolean,
            enforced: Boolean,
            offlineRecordingOn: Boolean,
            pairingLost: Boolean = false,
        ): ReadinessNotice = when {
            // With offline recording on and USB debugging off, a ready state becomes
            // READY_OFFLINE_PAUSED instead of READY.
            ready && offlineRecordingOn && usbDebugging.isOff -> READY_OFFLINE_PAUSED
            ready -> READY
            wifi == WifiState.NOT_CONNECTED && usbDebugging.isOff -> NEEDS_WIFI
            // Reached only when USB debugging is not off, so missing Wi-Fi with an unarmed
            // loopback gives this notice.
            wifi == WifiState.NOT_CONNECTED && !loopbackArmed -> NEEDS_WIFI_TO_RESTART
            pairingLost -> PAIRING_LOST
            // Any grant suppresses this notice.
            usbDebugging.isOff && !wirelessDebuggingOn && !hasGrant -> NO_DEBUGGING
            // This branch also requires LoopbackBorrowPolicy.mayBorrow to return false.
            !wirelessDebuggingOn && wirelessDebuggingOffByUser && !enforced &&
                (!usbDebugging.isOn || !loopbackArmed) &&
                !LoopbackBorrowPolicy.mayBorrow(offlineRecordingOn, usbDebugging.isOn, loopbackArmed) -> WD_OFF_BY_USER
            // A stuck recovery ranks below every problem above it.
            recoveryStuck -> STUCK
            else -> STARTING
        }
    }
}
