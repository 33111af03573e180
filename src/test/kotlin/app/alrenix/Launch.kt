/*
 * Starts the app: builds MainActivity under Robolectric, prints the texts on screen and saves
 * a picture of it to target/screen.png. Run it with the command in the README.
 */
package app.alrenix

import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launch {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val screen = ComposeScreen(activity)
        println("Texts on screen:")
        screen.texts().forEach { println("  $it") }
        screen.savePicture(File("target/screen.png"))
        println("Picture: target/screen.png")
    }
}
