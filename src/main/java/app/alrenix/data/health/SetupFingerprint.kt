/*
 * The capture settings a call was recorded under: the audio source. When it differs from the
 * current one, the last call proves nothing about the setup now.
 */
package app.alrenix.data.health

import app.alrenix.data.AppPreferences

@JvmInline
value class SetupFingerprint(val value: String) {
    companion object {
        fun of(prefs: AppPreferences): SetupFingerprint = SetupFingerprint(prefs.audioSource.orEmpty())
    }
}
