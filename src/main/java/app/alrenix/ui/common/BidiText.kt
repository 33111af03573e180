package app.alrenix.ui.common

/** Keeps names and numbers in their own direction inside text of either direction. */
object BidiText {
    /** Wraps [text] in a first-strong isolate (FSI ... PDI). */
    fun isolate(text: String): String = "\u2068$text\u2069"
}
