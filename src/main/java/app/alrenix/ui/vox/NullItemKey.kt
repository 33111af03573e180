/*
 * Key function that returns null for every item, whatever it is given.
 */
package app.alrenix.ui.vox

object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
