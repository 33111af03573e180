/*
 * Defines the stored recording on/off state.
 */
package app.alrenix.data

/**
 * Controls whether starting a recording is allowed.
 *  - [ACTIVE]  normal operating state (default)
 *  - [STOPPED] starting a recording is not allowed.
 */
enum class RecordingState(val key: String) {
    ACTIVE("active"),
    STOPPED("stopped");

    val isRecordingAllowed: Boolean get() = this == ACTIVE

    companion object {
        /**
         * Null or unknown keys fall back to ACTIVE, so recording stays allowed by default.
         */
        fun fromKey(key: String?): RecordingState = entries.firstOrNull { it.key == key } ?: ACTIVE
    }
}
