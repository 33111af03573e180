/*
 * Holds no state: resolve uses scriptOf only when no language was passed in, scriptOf tallies
 * characters by Unicode block and keeps the largest tally, and a Cyrillic win goes to
 * cyrillicLanguage.
 */
package app.alrenix.summary

/**
 * Resolves the language a summary is written in.
 *
 * Autodetect looks at the text's own script and, for Cyrillic, uses *exclusive* letters: ґ/є/і/ї
 * occur only in Ukrainian, ё/ы/э/ъ only in Russian, so the two are told apart by those letters
 * rather than by the words they share.
 */
internal object SummaryLanguage {
    /** Language used when neither the text's script nor the device language gives one. */
    private const val FINAL_FALLBACK = "en"

    /** Fewer letters than this means the text is not enough to read a script from. */
    private const val MINIMUM_LETTERS = 3

    /**
     * Resolves the prompt language. A language the user picks explicitly wins outright; otherwise
     * the call's own detection, then the transcription setting, then a reading of its script,
     * then the device language.
     */
    fun resolve(
        chosen: String?,
        transcriptionSetting: String?,
        transcriptLanguage: String?,
        transcriptText: String,
        deviceLanguage: String,
    ): String {
        // Any non-null value wins, even a blank one; only the device language is checked for
        // blank.
        if (chosen != null) return chosen
        if (transcriptLanguage != null) return transcriptLanguage
        if (transcriptionSetting != null) return transcriptionSetting
        // Latin-only text tallies nothing, so the device language decides; a blank one gives "en".
        return scriptOf(transcriptText) ?: deviceLanguage.ifBlank { FINAL_FALLBACK }
    }

    /**
     * The language a text is written in, read from its script, or null when it is not readable.
     * Covers Ukrainian, Russian, Hebrew, Arabic, Greek and Chinese by Unicode block.
     */
    fun scriptOf(text: String): String? {
        val counts = mutableMapOf<String, Int>()
        for (ch in text) {
            // Latin letters, digits, spaces and any other block skip the count via continue.
            val lang = when (ch.code) {
                in 0x0590..0x05FF -> "he"
                in 0x0600..0x06FF, in 0x0750..0x077F -> "ar"
                in 0x0400..0x04FF -> "ru"
                in 0x0370..0x03FF -> "el"
                in 0x4E00..0x9FFF -> "zh"
                else -> null
            } ?: continue
            counts[lang] = (counts[lang] ?: 0) + 1
        }
        // When no character was tallied this returns null. On a tie the language seen first wins,
        // because the map keeps insertion order.
        val (lang, count) = counts.maxByOrNull { it.value } ?: return null
        // The floor applies to the winning tally alone: four Hebrew letters among any amount of
        // Latin give "he", two give null.
        return if (count < MINIMUM_LETTERS) {
            null
        } else if (lang == "ru") {
            // The "ru" tally is the whole Cyrillic block, so the full text is re-read for
            // exclusive letters.
            cyrillicLanguage(text)
        } else {
            lang
        }
    }

    private const val UKRAINIAN_ONLY = "іїєґІЇЄҐ"
    private const val RUSSIAN_ONLY = "ыэъёЫЭЪЁ"

    /**
     * Ukrainian or Russian: both are Cyrillic, so the script cannot tell them apart, but each has
     * letters the other does not. Ties go to Russian.
     */
    private fun cyrillicLanguage(text: String): String {
        val uk = text.count { it in UKRAINIAN_ONLY }
        val ru = text.count { it in RUSSIAN_ONLY }
        // E.g. "привіт" has one і and no Russian-only letter, giving "uk"; "привет" scores 0–0 and
        // gives "ru".
        return if (uk > ru) "uk" else "ru"
    }
}
