package app.alrenix.setup

import android.accessibilityservice.AccessibilityServiceInfo
import android.content.ComponentName
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.accessibility.AccessibilityManager

import app.alrenix.R
import app.alrenix.data.AppPreferences
import app.alrenix.integrations.adb.AdbPairingService
import app.alrenix.integrations.adb.EasyPhoneSetup
import app.alrenix.onboarding.OnboardingStatus
import app.alrenix.system.openDeviceInfoSettings
import app.alrenix.system.openWirelessDebugging

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** The single-flight phone setup coordinator. */
object PhoneSetup {
    const val HELPER_AVAILABLE = false

    enum class Phase {
        IDLE, CHECKING, WIFI, HELPER_PERMISSION, AUTOMATIC, MANUAL_CODE,
        PAIRING, FINISHING, PERMISSIONS, READY, ERROR
    }

    data class Progress(val phase: Phase = Phase.IDLE, val message: String = "")

    internal val mutableProgress = MutableStateFlow(Progress())
    val progress: StateFlow<Progress> = mutableProgress.asStateFlow()
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, so later begin calls can
     * still launch; Main.immediate runs a launch inline up to its first suspension when begin is
     * called on the main thread, so CHECKING is published before begin returns.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Holds the running begin job; begin ignores new calls while it is active, and cancel clears
     * it.
     */
    private var checking: Job? = null
    @Volatile private var autoUntil = 0L
    private val main = Handler(Looper.getMainLooper())
    /**
     * Pending main-thread callback, removed and cleared together with autoUntil by
     * releaseAutomatic.
     */
    private var expiry: Runnable? = null

    /**
     * True when any network reports a Wi-Fi transport; any exception yields false.
     */
    fun wifiConnected(context: Context): Boolean = runCatching {
        val cm = context.getSystemService(ConnectivityManager::class.java)
        cm.allNetworks.any { cm.getNetworkCapabilities(it)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true }
    }.getOrDefault(false)

    /**
     * The -1 default means a missing setting counts as on, and an exception yields true, so only
     * an explicit 0 sends the user to device info settings instead of wireless debugging.
     */
    fun developerOn(context: Context): Boolean =
        runCatching { Settings.Global.getInt(context.contentResolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, -1) != 0 }
            .getOrDefault(true)

    /**
     * Matches this app's accessibility service by comparing each enabled service id, unflattened,
     * with the expected ComponentName; any failure yields false.
     */
    fun helperEnabled(context: Context): Boolean = runCatching {
        val expected = ComponentName(context, PhoneSetupAccessibilityService::class.java)
        context.getSystemService(AccessibilityManager::class.java)
            .getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK)
            .any { ComponentName.unflattenFromString(it.id) == expected }
    }.getOrDefault(false)

    /**
     * Single-flight: a second call while the check runs returns at once without changing progress.
     */
    fun begin(context: Context) {
        if (checking?.isActive == true) return
        val app = context.applicationContext
        checking = scope.launch {
            mutableProgress.value = Progress(Phase.CHECKING, context.getString(R.string.setup_msg_checking))
            val prefs = AppPreferences(app)
            // With a stored pairing it first tries EasyPhoneSetup.finish off the main thread; an
            // exception counts as false, and success goes straight to completed, skipping the
            // Wi-Fi step.
            if (prefs.isAdbPaired()) {
                val repaired = withContext(Dispatchers.IO) {
                    runCatching { EasyPhoneSetup.finish(app) }.getOrDefault(false)
                }
                if (repaired) { completed(app); return@launch }
            }
            // Otherwise the flow stops at WIFI when no Wi-Fi network exists, else waits at
            // MANUAL_CODE with an empty message.
            mutableProgress.value = if (!wifiConnected(app)) Progress(Phase.WIFI)
            else Progress(Phase.MANUAL_CODE)
        }
    }

    fun authorizeAutomatic(context: Context) = manual(context)
    fun openHelperPermission(context: Context) = manual(context)
    fun helperConnected(context: Context) {
        if (!automaticAuthorized()) return
        update(Phase.AUTOMATIC, context.getString(R.string.setup_msg_automatic))
        if (developerOn(context)) openWirelessDebugging(context) else openDeviceInfoSettings(context)
    }

    /**
     * Order matters: the automatic window and helper service are closed before MANUAL_CODE is
     * published, then the pairing service starts before the settings screen opens.
     */
    fun manual(context: Context) {
        releaseAutomatic()
        PhoneSetupAccessibilityService.finishIfConnected(false)
        mutableProgress.value = Progress(Phase.MANUAL_CODE)
        AdbPairingService.start(context)
        if (developerOn(context)) openWirelessDebugging(context) else openDeviceInfoSettings(context)
    }

    fun update(phase: Phase, message: String = "") {
        mutableProgress.value = Progress(phase, message)
    }

    /**
     * Ends in READY only when onboarding reports complete, otherwise PERMISSIONS; the helper is
     * then told to finish with success.
     */
    fun completed(context: Context) {
        val ready = OnboardingStatus.getStatus(context, AppPreferences(context)).isComplete
        mutableProgress.value = Progress(if (ready) Phase.READY else Phase.PERMISSIONS)
        releaseAutomatic()
        PhoneSetupAccessibilityService.finishIfConnected(true)
    }

    fun failed(context: Context, message: String) {
        mutableProgress.value = Progress(Phase.ERROR, message)
        releaseAutomatic()
        PhoneSetupAccessibilityService.finishIfConnected(true)
    }

    /**
     * compareAndSet only resets the exact value read, so a newer state written in between is never
     * overwritten.
     */
    fun forgetResult() {
        val value = mutableProgress.value
        if (value.phase == Phase.READY || value.phase == Phase.PERMISSIONS)
            mutableProgress.compareAndSet(value, Progress())
    }

    /**
     * Returns to IDLE and stops the check, helper and pairing service, so begin can start afresh.
     */
    fun cancel(context: Context) {
        releaseAutomatic()
        checking?.cancel(); checking = null
        mutableProgress.value = Progress()
        PhoneSetupAccessibilityService.finishIfConnected(false)
        AdbPairingService.cancel(context)
    }

    /**
     * Eight minutes, 8 × 60,000 = 480,000 ms.
     */
    const val MAX_AUTOMATIC_MS = 8 * 60_000L

    private fun authorizeAutomaticFallback(context: Context) {
        // Falls back to the manual pairing code flow.
        manualFallback(context, context.getString(R.string.setup_msg_taking_longer))
    }

    /**
     * Unlike manual, this neither starts the pairing service nor opens settings; it only changes
     * the message shown at MANUAL_CODE.
     */
    fun manualFallback(context: Context, message: String) {
        releaseAutomatic()
        mutableProgress.value = Progress(Phase.MANUAL_CODE, message)
        PhoneSetupAccessibilityService.finishIfConnected(false)
    }

    /**
     * Safe to call repeatedly: with no pending callback it only zeroes autoUntil.
     */
    private fun releaseAutomatic() {
        autoUntil = 0L
        expiry?.let(main::removeCallbacks); expiry = null
    }

    fun automaticAuthorized(): Boolean {
        return false
    }
}
