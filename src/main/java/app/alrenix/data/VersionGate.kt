/*
 * Features that need a minimum Android version. Capturing other apps' call audio (VoIP recording)
 * needs the playback-capture API of Android 10.
 */
package app.alrenix.data

import android.os.Build

enum class VersionGate(private val minSdk: Int) {
    VOIP_RECORDING(Build.VERSION_CODES.Q);

    fun isAvailableOn(sdkInt: Int): Boolean = sdkInt >= minSdk
}
