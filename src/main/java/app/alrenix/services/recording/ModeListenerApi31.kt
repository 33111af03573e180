/*
 * Wraps a Kotlin callback in an AudioManager mode-change listener and registers or unregisters it
 * on a given executor. The listener returned by create is the one add and remove expect.
 */
package app.alrenix.services.recording

import android.media.AudioManager
import java.util.concurrent.Executor

/**
 * The API-31+ AudioManager.OnModeChangedListener handled as `Any?` so callers
 * compile without referencing the class; only instances created through
 * [create] are passed back to [add] and [remove].
 */
internal object ModeListenerApi31 {
    /**
     * The callback receives the new audio mode as an Int.
     */
    fun create(onMode: (Int) -> Unit): Any? =
        AudioManager.OnModeChangedListener { mode -> onMode(mode) }

    /**
     * Anything that is not an OnModeChangedListener, including null, is ignored without error.
     */
    fun add(audioManager: AudioManager, executor: Executor, listener: Any?) {
        (listener as? AudioManager.OnModeChangedListener)
            ?.let { audioManager.addOnModeChangedListener(executor, it) }
    }

    /**
     * Removal, like add, is skipped for a null or foreign object.
     */
    fun remove(audioManager: AudioManager, listener: Any?) {
        (listener as? AudioManager.OnModeChangedListener)
            ?.let { audioManager.removeOnModeChangedListener(it) }
    }
}
