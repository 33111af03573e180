/*
 * Persists two one-shot start-flow flags in a private SharedPreferences file; each reads false
 * until set, and each setter writes asynchronously with `apply`.
 */
package app.alrenix.onboarding

import android.content.Context
import android.content.SharedPreferences

/**
 * One-shot flags for the start flow.
 */
class StartPreferences(context: Context) {
    /**
     * Every instance opens the same named file, so a flag written through one instance is seen by
     * any other.
     */
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences("start_v1", Context.MODE_PRIVATE)

    /** Whether the first-run defaults have been applied. */
    var defaultsApplied: Boolean
        get() = prefs.getBoolean(KEY_DEFAULTS, false)
        set(value) { prefs.edit().putBoolean(KEY_DEFAULTS, value).apply() }

    /** The "what's new — recorder" card has been shown once. */
    var whatsNewSeen: Boolean
        get() = prefs.getBoolean(KEY_WHATS_NEW, false)
        set(value) { prefs.edit().putBoolean(KEY_WHATS_NEW, value).apply() }

    private companion object {
        const val KEY_DEFAULTS = "first_run_defaults_applied"
        const val KEY_WHATS_NEW = "whats_new_recorder_seen"
    }
}
