package app.alrenix.integrations.adb

/**
 * Uwaga do pokazania przy trybie USB. Nieznany stan ma własną wartość
 * (COULD_NOT_CHECK) zamiast etykiety, która udaje pewność.
 */
enum class UsbNotice { NONE, DATA_MODE_RISK, COULD_NOT_CHECK }
