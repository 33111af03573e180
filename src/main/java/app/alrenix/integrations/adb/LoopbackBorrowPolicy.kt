/*
 * A pure rule over three flags. For example, offline recording and USB debugging on with the
 * loopback already armed gives false.
 */
package app.alrenix.integrations.adb

/**
 * Whether the loopback listener may be borrowed: only with offline recording and USB debugging
 * on, and only while the loopback is not armed yet.
 */
object LoopbackBorrowPolicy {
    fun mayBorrow(offlineRecordingOn: Boolean, usbDebuggingOn: Boolean, loopbackArmed: Boolean): Boolean =
        offlineRecordingOn && usbDebuggingOn && !loopbackArmed
}
