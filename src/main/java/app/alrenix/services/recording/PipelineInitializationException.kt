package app.alrenix.services.recording

/**
 * Thrown when the recording pipeline fails to initialize. The
 * userFriendlyMessage is intended to be safe to display to non-technical users;
 * the exception's own message (passed up via the super() call) is the technical
 * log line that preserves the original cause.
 */
class PipelineInitializationException(
    val userFriendlyMessage: String,
    technicalLogMessage: String,
    cause: Throwable? = null,
) : Exception(technicalLogMessage, cause)
