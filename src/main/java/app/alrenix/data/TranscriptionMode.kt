/*
 * Lists when recordings are transcribed. The local engines are retired, so manual is the one mode
 * left: a recording is transcribed only when the user asks (LocalModelsRemoval.migrate sets it).
 */
package app.alrenix.data

/** When a recording is transcribed. */
enum class TranscriptionMode {
    MANUAL,
}
