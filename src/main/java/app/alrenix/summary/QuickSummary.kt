/*
 * Splits transcript lines into sentences, scores each by how common its tokens are across the
 * candidate sentences, and returns the three best in transcript order as a headline and overview.
 * Scoring and tie-breaking involve no randomness, so the same lines always give the same summary.
 * Returns null when no non-blank sentence remains.
 */
package app.alrenix.summary

import java.text.BreakIterator
import java.util.Locale

/**
 * A local extractive summariser. It is not "generative"; it deterministically selects
 * representative sentences from the transcript.
 */
object QuickSummary {
    const val MODEL_ID = "quick-extract-v1"
    const val FAR_SIDE_MODEL_ID = "quick-extract-v1-far-side"

    fun create(lines: List<String>): CallSummary? {
        // One iterator is reused for every line, and setText resets it, so each line is split on
        // its own.
        val sentenceIterator = BreakIterator.getSentenceInstance(Locale.forLanguageTag("pl"))
        val sentences = lines.flatMap { line ->
            val clean = line.replace(whitespace, " ").trim()
            sentenceIterator.setText(clean)
            buildList {
                var start = sentenceIterator.first()
                var end = sentenceIterator.next()
                while (end != BreakIterator.DONE) {
                    add(clean.substring(start, end).trim())
                    start = end
                    end = sentenceIterator.next()
                }
            }
        }.filter { it.isNotBlank() }.distinct()
        if (sentences.isEmpty()) return null
        // Sentences under 24 characters are left out of ranking unless that would leave none, in
        // which case every sentence competes.
        val candidates = sentences.filter { it.length >= 24 }.ifEmpty { sentences }
        val frequencies = candidates.flatMap(::tokenize).groupingBy { it }.eachCount()
        fun score(sentence: String): Double {
            val tokens = tokenize(sentence).distinct()
            // Dividing by the distinct token count keeps long sentences from winning on length
            // alone: tokens counted 4 and 2 give 3.0. A sentence with no tokens scores 0 instead
            // of dividing by zero.
            val frequencyScore = tokens.sumOf { frequencies[it] ?: 0 }.toDouble() / maxOf(1, tokens.size)
            // Sentences containing digits get a fixed bonus.
            val actionBoost = if (sentence.any { it.isDigit() }) 0.5 else 0.0
            return frequencyScore + actionBoost
        }
        // Indices are kept so that the top three can be put back into transcript order. The stable
        // sort favours earlier sentences on ties.
        val selected = candidates.withIndex()
            .sortedByDescending { score(it.value) }
            .take(3)
            .sortedBy { it.index }
            .map { it.value }
        val overview = selected.joinToString(" ") {
            // A long sentence is cut to 187 characters and then back to its last space before the
            // ellipsis is added, so it never exceeds 188 characters.
            if (it.length > 190) it.take(187).substringBeforeLast(' ') + "…" else it
        }
        // The headline is the earliest selected sentence, not necessarily the highest scoring one.
        val headline = selected.first().let { if (it.length > 90) it.take(87).substringBeforeLast(' ') + "…" else it }
        return CallSummary(
            headline,
            overview,
            emptyList(),
            emptyList(),
            emptyList(),
            emptyList(),
        )
    }

    private val words = Regex("[\\p{L}\\p{N}]+")
    private val whitespace = Regex("\\s+")
    private val stopWords = setOf("jest", "się", "nie", "tak", "ale", "czy", "jak", "już", "tego", "to", "ten", "tym", "będzie", "było", "jestem", "mamy", "mam", "proszę", "dziękuję", "cześć", "dzień", "dobry", "the", "and", "that", "this", "with", "you", "for", "are", "was")

    private fun tokenize(value: String): List<String> =
        words.findAll(value.lowercase()).map { it.value }.filter { it.length > 2 && it !in stopWords }.toList()

}
