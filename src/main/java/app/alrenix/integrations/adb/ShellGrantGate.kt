/*
 * Some makers put the shell's right to grant permissions behind a switch of their own (Xiaomi's
 * "USB debugging (Security settings)", OPPO's "Disable permission monitoring"). The advice to
 * turn it on is given only when the shell's grants did not take and the grant is still missing.
 */
package app.alrenix.integrations.adb

object ShellGrantGate {
    enum class State { NOT_TRIED, GRANTS_WORK, GRANTS_BLOCKED }

    enum class OemGate { XIAOMI, OPPO, OTHER }

    fun shouldAdvise(state: State, granted: Boolean): Boolean = state == State.GRANTS_BLOCKED && !granted

    /** Xiaomi's brands share its switch, and OPPO's (realme, OnePlus) share OPPO's. */
    fun oemOf(manufacturer: String): OemGate = when (manufacturer.lowercase()) {
        "xiaomi", "redmi", "poco" -> OemGate.XIAOMI
        "oppo", "realme", "oneplus" -> OemGate.OPPO
        else -> OemGate.OTHER
    }
}
