/*
 * Names the writing system of each transcription language, so a name can be checked against the
 * language it will be heard in. Pure logic with no Android dependencies.
 */
package app.alrenix.transcription

/** The Unicode script a Whisper language is written in. */
object LanguageScript {
    /** Languages outside the non-Latin ones listed here are written in Latin script. */
    fun of(language: String): Character.UnicodeScript =
        when (TranscriptionLanguageChoice.canonical(language)) {
            "he" -> Character.UnicodeScript.HEBREW
            "ar" -> Character.UnicodeScript.ARABIC
            "zh" -> Character.UnicodeScript.HAN
            "el" -> Character.UnicodeScript.GREEK
            "ru", "uk" -> Character.UnicodeScript.CYRILLIC
            else -> Character.UnicodeScript.LATIN
        }
}
