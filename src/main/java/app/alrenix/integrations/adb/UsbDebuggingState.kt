/*
 * Three-way USB debugging state; for UNKNOWN, both isOn and isOff are false.
 */
package app.alrenix.integrations.adb

/**
 * Stan debugowania USB.
 */
enum class UsbDebuggingState {
    ON,
    OFF,
    /** Stanu nie dało się ustalić. */
    UNKNOWN;

    val isOn: Boolean get() = this == ON
    val isOff: Boolean get() = this == OFF
}
