package app.alrenix.integrations.adb

/**
 * adbd's service state as init reports it (init.svc.adbd); UNKNOWN when it can't be read.
 */
enum class AdbdState { RUNNING, STOPPED, UNKNOWN }
