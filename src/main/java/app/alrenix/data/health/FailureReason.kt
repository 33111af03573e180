/*
 * What went wrong with a recorded call.
 */
package app.alrenix.data.health

enum class FailureReason { ONE_SIDED, EMPTY_FILE, NO_AUDIO, DAEMON_DIED, CUT_OFF }
