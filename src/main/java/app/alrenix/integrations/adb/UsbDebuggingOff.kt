package app.alrenix.integrations.adb

/**
 * Werdykt przed przełączeniem debugowania USB:
 * - WARN_NO_WAY_IN — wyłączanie bez połączenia WiFi, nie zostaje żadna droga wejścia;
 * - WARN_LOSES_OFFLINE — wyłączanie przy włączonym nagrywaniu offline;
 * - PROCEED — włączanie albo wyłączanie, przed którym nie ma o czym ostrzegać.
 */
enum class UsbDebuggingOff { PROCEED, WARN_LOSES_OFFLINE, WARN_NO_WAY_IN }
