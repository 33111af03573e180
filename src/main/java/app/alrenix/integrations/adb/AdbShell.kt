/*
 * The app-side face of this phone's adbd: finding its services (mDNS, accepted only when they are
 * this phone's own), keeping the connection up through Wireless debugging or the armed loopback,
 * opening shell streams, and reading the debugging state from the system settings.
 */
package app.alrenix.integrations.adb

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Build
import android.os.SystemClock
import android.provider.Settings
import app.alrenix.data.AppPreferences
import app.alrenix.setup.PhoneSetup
import app.alrenix.system.permissions.PermissionChecks
import app.alrenix.utils.AppLogger
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.Socket
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

object AdbShell {
    private const val TAG = "CV:Adb"
    const val PAIRING_SERVICE = "_adb-tls-pairing._tcp"
    const val CONNECT_SERVICE = "_adb-tls-connect._tcp"
    /** The port adbd is asked to listen on for offline recording (adb's usual TCP port). */
    const val LOOPBACK_PORT = 5555

    private val userRequest = ThreadLocal.withInitial { false }
    private val lock = Any()

    /** Runs [block] as the user's own request, which may raise the phone's debugging prompt. */
    fun asUserRequest(block: () -> Boolean): Boolean {
        val before = userRequest.get()
        userRequest.set(true)
        try {
            return block()
        } finally {
            userRequest.set(before)
        }
    }

    /** Runs [block] as the only ADB work in progress; [reason] goes to the log. */
    fun asAdbUser(context: Context, reason: String, block: () -> Boolean): Boolean = synchronized(lock) {
        AppLogger.i(TAG, "ADB work: $reason")
        block()
    }

    /**
     * Connects to this phone's adbd unless connected: through the armed loopback when offline
     * recording is on and it listens, else through the Wireless-debugging connect service.
     */
    fun ensureConnected(context: Context): Boolean {
        val manager = AdbConnectionManager.getInstance(context)
        if (manager.isConnected()) return true
        if (AppPreferences(context).offlineRecordingEnabled && listening(LOOPBACK_PORT) &&
            manager.connect("127.0.0.1", LOOPBACK_PORT, mayPrompt = userRequest.get())
        ) return true
        val address = findService(context, CONNECT_SERVICE) ?: return false
        return manager.connect(address.hostString, address.port)
    }

    /** Opens adbd's shell service running [command]; its output is the stream's input. */
    fun openShell(context: Context, command: String): AdbStream =
        AdbConnectionManager.getInstance(context).openStream("shell:$command")

    /**
     * Has adbd also listen on [LOOPBACK_PORT] (its tcpip: service), so the phone stays reachable on
     * 127.0.0.1 without Wi-Fi while USB debugging is on.
     */
    fun armLoopbackIfNeeded(context: Context): LoopbackArm {
        if (listening(LOOPBACK_PORT)) return LoopbackArm.ARMED
        if (!usbDebuggingState(context).isOn) return LoopbackArm.NEEDS_USB_DEBUGGING
        if (!PhoneSetup.wifiConnected(context)) return LoopbackArm.NO_WIFI
        if (!isWirelessDebuggingEnabled(context)) return LoopbackArm.NEEDS_WIRELESS_DEBUGGING
        val manager = AdbConnectionManager.getInstance(context)
        if (!manager.isConnected()) {
            val address = findService(context, CONNECT_SERVICE) ?: return LoopbackArm.NO_ADB_SERVICE
            if (!manager.connect(address.hostString, address.port)) return LoopbackArm.WIRELESS_DEBUGGING_REFUSED
        }
        // adbd answers "restarting in TCP mode port: 5555" before it opens the port.
        val reply = runCatching {
            manager.openStream("tcpip:$LOOPBACK_PORT").use { it.openInputStream().readBytes().decodeToString() }
        }.getOrDefault("")
        val armed = reply.startsWith("restarting")
        val up = LoopbackArmWait.awaitListener(
            budgetMs = 8_000, graceMs = 2_000, intervalMs = 250,
            now = SystemClock::elapsedRealtime, sleep = Thread::sleep,
            isArmed = { armed }, connect = { listening(LOOPBACK_PORT) },
        )
        return if (up) LoopbackArm.ARMED else LoopbackArm.PORT_DID_NOT_COME_UP
    }

    fun usbDebuggingState(context: Context): UsbDebuggingState =
        UsbDebuggingPolicy.of(isUsbDebuggingEnabled(context), adbdState(), isWirelessDebuggingEnabled(context))

    fun isUsbDebuggingEnabled(context: Context): Boolean =
        Settings.Global.getInt(context.contentResolver, Settings.Global.ADB_ENABLED, 0) == 1

    fun isWirelessDebuggingEnabled(context: Context): Boolean =
        Settings.Global.getInt(context.contentResolver, "adb_wifi_enabled", 0) == 1

    fun hasWriteSecureSettings(context: Context): Boolean =
        context.checkSelfPermission(Manifest.permission.WRITE_SECURE_SETTINGS) == PackageManager.PERMISSION_GRANTED

    /** Whether the shell's pm grant took: after pairing, the setup grants these through it. */
    fun shellGrantState(context: Context): ShellGrantGate.State = when {
        !AppPreferences(context).isAdbPaired -> ShellGrantGate.State.NOT_TRIED
        listOf(Manifest.permission.READ_CONTACTS, Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG)
            .all { PermissionChecks.isGranted(context, it) } -> ShellGrantGate.State.GRANTS_WORK
        else -> ShellGrantGate.State.GRANTS_BLOCKED
    }

    fun oemGate(context: Context): ShellGrantGate.OemGate = ShellGrantGate.oemOf(Build.MANUFACTURER)

    /** adbd's service state from init's property; unreadable counts as unknown. */
    private fun adbdState(): AdbdState = when (
        runCatching {
            Class.forName("android.os.SystemProperties").getMethod("get", String::class.java).invoke(null, "init.svc.adbd") as String
        }.getOrDefault("")
    ) {
        "running" -> AdbdState.RUNNING
        "stopped" -> AdbdState.STOPPED
        else -> AdbdState.UNKNOWN
    }

    /**
     * This phone's adbd service of [type] as a loopback address. The system property
     * alrenix.adbPairing or alrenix.adbConnect (host:port) points at a stand-in where mDNS can't
     * run; otherwise the service is discovered and accepted only when it is this phone's own.
     */
    @Suppress("DEPRECATION")
    fun findService(context: Context, type: String, timeoutMs: Long = 5_000): InetSocketAddress? {
        System.getProperty(if (type == PAIRING_SERVICE) "alrenix.adbPairing" else "alrenix.adbConnect")?.let {
            return InetSocketAddress(it.substringBeforeLast(':'), it.substringAfterLast(':').toInt())
        }
        val nsd = context.getSystemService(NsdManager::class.java) ?: return null
        val found = LinkedBlockingQueue<NsdServiceInfo>()
        val discovery = object : NsdManager.DiscoveryListener {
            override fun onServiceFound(info: NsdServiceInfo) { found.offer(info) }
            override fun onServiceLost(info: NsdServiceInfo) = Unit
            override fun onDiscoveryStarted(serviceType: String) = Unit
            override fun onDiscoveryStopped(serviceType: String) = Unit
            override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) = Unit
            override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) = Unit
        }
        nsd.discoverServices(type, NsdManager.PROTOCOL_DNS_SD, discovery)
        try {
            val deadline = SystemClock.elapsedRealtime() + timeoutMs
            while (true) {
                val left = deadline - SystemClock.elapsedRealtime()
                val info = found.poll(left.coerceAtLeast(0), TimeUnit.MILLISECONDS) ?: return null
                val resolved = resolve(nsd, info, left) ?: continue
                val host = resolved.host
                val verdict = MdnsServiceVerdict.of(
                    host?.hostAddress,
                    isOneOfOurAddresses = { ourAddresses().contains(host) },
                    isLoopbackPortTaken = { listening(resolved.port) },
                )
                AppLogger.i(TAG, "mDNS $type ${resolved.serviceName}: $verdict")
                if (verdict == MdnsServiceVerdict.ACCEPTED) return InetSocketAddress("127.0.0.1", resolved.port)
            }
        } finally {
            runCatching { nsd.stopServiceDiscovery(discovery) }
        }
    }

    @Suppress("DEPRECATION")
    private fun resolve(nsd: NsdManager, info: NsdServiceInfo, timeoutMs: Long): NsdServiceInfo? {
        val done = CountDownLatch(1)
        var result: NsdServiceInfo? = null
        nsd.resolveService(info, object : NsdManager.ResolveListener {
            override fun onServiceResolved(resolved: NsdServiceInfo) { result = resolved; done.countDown() }
            override fun onResolveFailed(failed: NsdServiceInfo, errorCode: Int) { done.countDown() }
        })
        done.await(timeoutMs.coerceAtLeast(0), TimeUnit.MILLISECONDS)
        return result
    }

    private fun ourAddresses(): Set<InetAddress> =
        NetworkInterface.getNetworkInterfaces().toList().flatMap { it.inetAddresses.toList() }.toSet()

    private fun listening(port: Int): Boolean = runCatching {
        Socket().use { it.connect(InetSocketAddress("127.0.0.1", port), 300) }
    }.isSuccess
}
