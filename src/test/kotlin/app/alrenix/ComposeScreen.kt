/*
 * Test helper: reads and clicks the Compose semantics tree of an activity under Robolectric,
 * and saves a picture of its window.
 */
package app.alrenix

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.io.File
import org.robolectric.Shadows.shadowOf

class ComposeScreen(private val activity: Activity) {
    private fun composeRoot(v: View): ViewRootForTest? = when (v) {
        is ViewRootForTest -> v
        is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { composeRoot(v.getChildAt(it)) }
        else -> null
    }

    private fun Context.activity(): Activity? = this as? Activity ?: (this as? ContextWrapper)?.baseContext?.activity()

    private fun SemanticsNode.all(): List<SemanticsNode> = listOf(this) + children.flatMap { it.all() }

    private fun nodes(): List<SemanticsNode> {
        idle()
        // Every window of this activity counts, so dialogs and menus (windows of their own) are read too.
        val windows = WindowManagerGlobal.getInstance().let { g -> g.viewRootNames.mapNotNull { g.getRootView(it) } }
        val roots = (listOf(activity.window.decorView) + windows).distinct().mapNotNull { composeRoot(it) }
            .filter { it.view.context.activity() === activity }
        return roots.ifEmpty { error("no compose root") }.flatMap { it.semanticsOwner.unmergedRootSemanticsNode.all() }
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun texts(): List<String> =
        nodes().flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }.map { it.text }

    private fun SemanticsNode.holds(text: String) =
        config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } ||
            text in config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    /**
     * Clicks the nearest clickable node that holds (as text or description), or lies around, the given text;
     * with [last], the last node that holds it (a dialog's, where the screen holds the same text).
     */
    fun click(text: String, last: Boolean = false) {
        val all = nodes()
        val target = if (last) all.last { it.holds(text) } else all.first { it.holds(text) }
        var node: SemanticsNode? = target
        while (node != null && node.config.getOrNull(SemanticsActions.OnClick) == null) node = node.parent
        val clickable = node ?: all.first { n -> n.config.getOrNull(SemanticsActions.OnClick) != null && target in n.all() }
        clickable.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    /** Types into the text field labelled with the given text. */
    fun type(label: String, text: String) {
        val field = nodes().first { n -> n.config.getOrNull(SemanticsActions.SetText) != null && n.all().any { it.holds(label) } }
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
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
