/*
 * Maps a list index to that item's content type; an index out of range throws.
 */
package app.alrenix.ui.vox

class ItemContentTypeAt<T>(
    private val contentType: (T & Any) -> Any,
    val items: List<T & Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = contentType(items[index])
}
