/*
 * Declares only the three outcomes, with no further data or logic.
 */
package app.alrenix.services.recording

/**
 * How a keep-alive probe that found no playing player is reported: [SILENT],
 * [EXCUSED], or [UNEXPLAINED].
 */
enum class MissReport {
    SILENT,
    EXCUSED,
    UNEXPLAINED;
}
