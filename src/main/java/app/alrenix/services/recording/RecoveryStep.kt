package app.alrenix.services.recording

/**
 * The step a daemon reconnect attempt runs (see DaemonRecoveryPolicy.nextStep).
 */
enum class RecoveryStep { CONNECT, REBUILD_CONNECTION, RESTORE_WIRELESS_DEBUGGING }
