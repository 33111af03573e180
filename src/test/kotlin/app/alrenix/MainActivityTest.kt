/*
 * Checks under Robolectric that MainActivity's first screen shows the welcome terms and the accept
 * button, that starting up clears a stored Polish locale pin, and that accepting records the
 * disclaimer and leaves that screen.
 */
package app.alrenix

import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import app.alrenix.data.AppPreferences
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun welcomeShowsAndAcceptMovesOn() {
        // An older build's Polish pin, which the start releases.
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags("pl"))
        AppPreferences(context).pinnedPolish = true
        val screen = ComposeScreen(Robolectric.buildActivity(MainActivity::class.java).setup().get())
        val accept = context.getString(R.string.start_i_accept)
        assertTrue(screen.texts().toString(), accept in screen.texts())
        assertTrue(context.getString(R.string.start_welcome_terms) in screen.texts())
        // Setup alone must have emptied the app locale list and cleared the stored flag, before
        // any click happens.
        assertTrue(AppCompatDelegate.getApplicationLocales().isEmpty && !AppPreferences(context).pinnedPolish)

        screen.click(accept)

        assertTrue(AppPreferences(context).isDisclaimerAccepted)
        // The accept label is gone, so the screen moved on after the click.
        assertFalse(accept in screen.texts())
    }
}
