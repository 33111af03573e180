/*
 * The state behind the Settings tab: the app's preferences, and a counter that refresh bumps after
 * a setting is written, so the screens read their cached values again.
 */
package app.alrenix.ui.viewmodels

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import app.alrenix.data.AppPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class SettingsViewModel(application: Application) : AndroidViewModel(application) {
    val preferences = AppPreferences(application)

    private val trigger = MutableStateFlow(0)
    val updateTrigger: StateFlow<Int> = trigger.asStateFlow()

    fun refresh() {
        trigger.update { it + 1 }
    }
}
