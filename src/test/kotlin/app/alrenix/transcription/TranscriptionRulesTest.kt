package app.alrenix.transcription

import app.alrenix.data.transcripts.db.TranscriptSegmentEntry
import app.alrenix.summary.QuickSummary
import app.alrenix.summary.SummaryChunking
import app.alrenix.summary.SummaryLanguage
import app.alrenix.ui.common.TranscriptionLabels
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class TranscriptionRulesTest {
    private fun segment(text: String, speaker: String? = null) = TranscriptSegmentEntry("call", 0, text, speaker)

    @Test
    fun chunkingPacksInOrderAndSplitsLongSegments() {
        val a = segment("hello", "A")
        val b = segment("b".repeat(50))
        val c = segment("c".repeat(60))
        assertEquals(listOf(listOf(a, b), listOf(c)), SummaryChunking.chunk(listOf(a, b, c), maxChars = 128))

        val words = "abcd ".repeat(40).trim()
        val pieces = SummaryChunking.chunk(listOf(segment(words)), maxChars = 128).flatten().map { it.text }
        assertEquals(words, pieces.joinToString(""))
        assertTrue(pieces.dropLast(1).all { it.endsWith(" ") && it.length <= 96 })

        val emoji = "a".repeat(95) + "\uD83D\uDE00" + "b".repeat(10)
        val split = SummaryChunking.chunk(listOf(segment(emoji)), maxChars = 128).flatten().map { it.text }
        assertEquals(listOf("a".repeat(95), "\uD83D\uDE00" + "b".repeat(10)), split)

        assertEquals(listOf(0, 1, 3, 9), listOf(0, 1, 2, 5).map(SummaryChunking::totalPasses))
    }

    @Test
    fun quickSummaryKeepsTheCentralSentencesInOrder() {
        assertNull(QuickSummary.create(listOf("", "   ")))
        val a = "The invoice for the garden project is late again."
        val b = "The garden project invoice should be paid on Monday 12."
        val c = "Weather was nice yesterday in the mountains."
        val d = "Please send the garden project invoice to Anna."
        val summary = QuickSummary.create(listOf("$a $b", c, "$d Short one.", a))!!
        assertEquals(a, summary.headline)
        assertEquals("$a $b $d", summary.overview)

        val long = "word ".repeat(30).trim() + "."
        assertTrue(QuickSummary.create(listOf(long))!!.headline.let { it.endsWith("…") && it.length <= 88 })
    }

    @Test
    fun promptKeepsOnlyAUsableName() {
        assertEquals("Anna Nowak.", TranscriptionPrompt.build("  Anna Nowak ", "pl"))
        assertNull(TranscriptionPrompt.build("+48 600 100 200", "pl"))
        assertEquals("Bob 12.", TranscriptionPrompt.build("Bob 12", null))
        assertEquals("J.", TranscriptionPrompt.build("J", "en"))
        assertEquals("Іван.", TranscriptionPrompt.build("Іван", "uk"))
        assertNull(TranscriptionPrompt.build("Іван", "pl"))
        assertEquals("Іван.", TranscriptionPrompt.build("Іван", null))
        assertEquals(TranscriptionPrompt.MAX_CHARS, TranscriptionPrompt.build("x".repeat(300), "en")!!.length)
        assertNull(TranscriptionPrompt.build("  ", "en"))
    }

    @Test
    fun languageRules() {
        assertEquals(listOf("no", "he", "pt"), listOf("nb-NO", "iw", "pt_BR").map(TranscriptionLanguageChoice::canonical))
        assertEquals("de", TranscriptionLanguageChoice.fromSetting(null) { "de-AT" })
        assertEquals("pl", TranscriptionLanguageChoice.fromSetting(null) { "ja" })
        assertNull(TranscriptionLanguageChoice.fromSetting("auto") { "de" })
        assertNull(TranscriptionLanguageChoice.resolve("auto", "pl"))
        assertEquals("pl", TranscriptionLanguageChoice.resolve("xx", "pl"))
        assertEquals(Character.UnicodeScript.CYRILLIC, LanguageScript.of("uk"))
        assertEquals(Character.UnicodeScript.LATIN, LanguageScript.of("vi"))

        // The dialog finds its pre-selected key among the options, or it throws.
        val keys = TranscriptionLabels.LANGUAGE_OPTIONS.map(TranscriptionLanguageChoice::encode)
        assertEquals(listOf("auto", "auto", "fr"), listOf("ja", "auto", "fr-CA").map(TranscriptionLabels::preselectedLanguageKey))
        assertTrue(TranscriptionLabels.preselectedLanguageKey(null) in keys)
        assertEquals(
            listOf("auto", "de", "pl"),
            TranscriptionLabels.sortLanguageOptions(listOf("pl" to "Polish", "auto" to "Auto-detect", "de" to "German")).map { it.first },
        )

        assertEquals("de", SummaryLanguage.resolve("de", "pl", "en", "שלום", "fr"))
        assertEquals("en", SummaryLanguage.resolve(null, "pl", "en", "", "fr"))
        assertEquals("pl", SummaryLanguage.resolve(null, "pl", null, "", "fr"))
        assertEquals("uk", SummaryLanguage.resolve(null, null, null, "привіт друже", "fr"))
        assertEquals("ru", SummaryLanguage.resolve(null, null, null, "привет друг", "fr"))
        assertEquals("he", SummaryLanguage.resolve(null, null, null, "שלום עולם", "fr"))
        assertEquals("fr", SummaryLanguage.resolve(null, null, null, "ok שׁ", "fr"))
        assertEquals("en", SummaryLanguage.resolve(null, null, null, "hello", ""))
    }
}
