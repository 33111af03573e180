/*
 * Closed set of service states; metadata is required in Starting and Active but optional in
 * Standby, where it defaults to null.
 */
package app.alrenix.services.recording

import app.alrenix.data.recordings.RecordingMetadata

internal sealed class RecordingServiceState {
    abstract val metadata: RecordingMetadata?

    data class Standby(override val metadata: RecordingMetadata? = null) : RecordingServiceState()

    data class Starting(override val metadata: RecordingMetadata) : RecordingServiceState()

    /**
     * Only Active holds an engine, and pausing is a flag rather than a separate state.
     */
    data class Active(
        val engine: AudioRecordingEngine,
        val isPaused: Boolean = false,
        override val metadata: RecordingMetadata,
    ) : RecordingServiceState()
}
