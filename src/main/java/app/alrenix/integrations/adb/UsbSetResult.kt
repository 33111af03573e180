/*
 * Outcome of setting the USB mode; BUSY_RECORDING and UNAVAILABLE both mean nothing was changed.
 */
package app.alrenix.integrations.adb

/**
 * Wynik próby ustawienia trybu USB. "Bez operacji" ma dwa osobne powody.
 */
enum class UsbSetResult {
    APPLIED,
    /** Trwa nagrywanie, więc USB nie zostało ruszone. */
    BUSY_RECORDING,
    UNAVAILABLE,
}
