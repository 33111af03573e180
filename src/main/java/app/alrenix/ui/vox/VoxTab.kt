/*
 * Lists the four top-level tabs, and fromKey turns a stored key back into its tab, giving null for
 * unknown or null keys.
 */
package app.alrenix.ui.vox

/** The top-level tabs, each identified by a stable key. */
enum class VoxTab(val key: String) {
    Dashboard("dashboard"),
    History("history"),
    Diagnostics("diagnostics"),
    Settings("settings");

    companion object {
        /** Returns the tab with the given key, or null if none matches. */
        fun fromKey(key: String?): VoxTab? = entries.firstOrNull { it.key == key }
    }
}
