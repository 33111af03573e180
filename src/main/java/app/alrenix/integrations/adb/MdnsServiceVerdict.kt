/*
 * Classifies a discovered mDNS service by running its checks in a fixed order and returning the
 * first one that fails.
 */
package app.alrenix.integrations.adb

/**
 * Whether an mDNS-advertised ADB service is accepted: its host must resolve, be one of this
 * device's addresses, and have something listening on the loopback port.
 */
enum class MdnsServiceVerdict {
    ACCEPTED,
    HOST_UNRESOLVED,
    HOST_NOT_ON_THIS_DEVICE,
    NOTHING_LISTENING_ON_LOOPBACK;

    companion object {
        fun of(
            hostAddress: String?,
            isOneOfOurAddresses: () -> Boolean,
            isLoopbackPortTaken: () -> Boolean,
        ): MdnsServiceVerdict = when {
            // The checks are lazy lambdas, so a blank host never triggers the address lookup, and
            // the port probe only runs for a host that is ours.
            hostAddress.isNullOrBlank() -> HOST_UNRESOLVED
            !isOneOfOurAddresses() -> HOST_NOT_ON_THIS_DEVICE
            !isLoopbackPortTaken() -> NOTHING_LISTENING_ON_LOOPBACK
            else -> ACCEPTED
        }
    }
}
