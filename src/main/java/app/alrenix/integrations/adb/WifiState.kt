package app.alrenix.integrations.adb

/**
 * Whether the phone is on Wi-Fi, which Wireless debugging needs.
 */
enum class WifiState { CONNECTED, NOT_CONNECTED, UNKNOWN }
