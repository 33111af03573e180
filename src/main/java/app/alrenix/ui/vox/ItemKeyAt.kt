/*
 * Maps a list index to the key of that item; an index out of range throws.
 */
package app.alrenix.ui.vox

class ItemKeyAt<T>(
    private val key: (T & Any) -> Any,
    val items: List<T & Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
