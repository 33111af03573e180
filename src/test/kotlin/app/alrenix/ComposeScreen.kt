/*
 * Test helper: reads and clicks the Compose semantics tree of an activity under Robolectric,
 * and saves a picture of its window.
 */
package app.alrenix

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.io.File
import org.robolectric.Shadows.shadowOf

class ComposeScreen(private val activity: Activity) {
    private fun composeRoot(v: View): ViewRootForTest? = when (v) {
        is ViewRootForTest -> v
        is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { composeRoot(v.getChildAt(it)) }
        else -> null
    }

    private fun SemanticsNode.all(): List<SemanticsNode> = listOf(this) + children.flatMap { it.all() }

    private fun nodes(): List<SemanticsNode> {
        idle()
        val root = composeRoot(activity.window.decorView) ?: error("no compose root")
        return root.semanticsOwner.unmergedRootSemanticsNode.all()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun texts(): List<String> =
        nodes().flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }.map { it.text }

    /** Clicks the nearest clickable node that holds, or lies around, the given text. */
    fun click(text: String) {
        val all = nodes()
        val target = all.first { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } }
        var node: SemanticsNode? = target
        while (node != null && node.config.getOrNull(SemanticsActions.OnClick) == null) node = node.parent
        val clickable = node ?: all.first { n -> n.config.getOrNull(SemanticsActions.OnClick) != null && target in n.all() }
        clickable.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    fun savePicture(file: File) {
        idle()
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
