/*
 * Names the transcript file kept next to a recording in the export and cloud folders.
 */
package app.alrenix.system.interop

object TranscriptSidecar {
    /** "call.m4a" -> "call.transcript.txt". */
    fun sidecarNameFor(displayName: String): String = "${displayName.substringBeforeLast('.')}.transcript.txt"
}
