/*
 * Derives a three-way USB debugging state, trusting the setting first and falling back to the adbd
 * state.
 */
package app.alrenix.integrations.adb

/**
 * Ustala stan debugowania USB z ustawienia, stanu adbd i debugowania bezprzewodowego.
 * Samo ustawienie daje tylko połowę obrazu.
 */
object UsbDebuggingPolicy {

    fun of(
        settingSaysOn: Boolean,
        adbd: AdbdState,
        wirelessDebuggingOn: Boolean,
    ): UsbDebuggingState = when {
        settingSaysOn -> UsbDebuggingState.ON
        // Działający adbd bez debugowania bezprzewodowego oznacza debugowanie po USB.
        adbd == AdbdState.RUNNING && !wirelessDebuggingOn -> UsbDebuggingState.ON
        // Running adbd with wireless debugging on, or any other adbd state, falls through to
        // UNKNOWN.
        adbd == AdbdState.STOPPED -> UsbDebuggingState.OFF
        else -> UsbDebuggingState.UNKNOWN
    }
}
