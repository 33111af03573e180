/*
 * Each value other than ARMED names the single condition that stopped the loopback listener from
 * arming.
 */
package app.alrenix.integrations.adb

/**
 * Outcome of an attempt to arm the loopback ADB listener.
 */
enum class LoopbackArm {
    ARMED,
    NEEDS_WIRELESS_DEBUGGING,
    NEEDS_USB_DEBUGGING,
    NO_WIFI,
    WIRELESS_DEBUGGING_REFUSED,
    NO_ADB_SERVICE,
    PORT_DID_NOT_COME_UP,
}
