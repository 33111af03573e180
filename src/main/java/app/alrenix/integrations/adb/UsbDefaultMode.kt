/*
 * USB default modes with their svc mode names; CHARGING and UNKNOWN share an empty svcArg, so it
 * cannot tell them apart.
 */
package app.alrenix.integrations.adb

/**
 * Domyślny tryb USB. [svcArg] to nazwa trybu dla polecenia svc; pusta dla ładowania
 * i dla nieznanej wartości.
 */
enum class UsbDefaultMode(val svcArg: String) {
    CHARGING(""),
    FILE_TRANSFER("mtp"),
    PTP("ptp"),
    TETHERING("rndis"),
    MIDI("midi"),
    DEBUGGING_ONLY("adb"),
    UNKNOWN("")
}
