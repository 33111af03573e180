/*
 * Greedily packs transcript segments, in order, into chunks whose estimated size stays within
 * maxChars. The estimate is text length plus a per-segment overhead. A segment too long for one
 * chunk is split into pieces. It also counts the passes a pairwise reduction over those chunks
 * makes.
 */
package app.alrenix.summary

import app.alrenix.data.transcripts.db.TranscriptSegmentEntry

/**
 * Deterministically splits a transcript into context-sized chunks for map-reduce summarisation.
 *
 * Chunk boundaries prefer a space and never split a surrogate pair. A single segment that is
 * itself longer than [maxChars] is split rather than skipped.
 */
object SummaryChunking {
    const val DEFAULT_MAX_CHARS = 6_000

    fun chunk(segments: List<TranscriptSegmentEntry>, maxChars: Int = DEFAULT_MAX_CHARS): List<List<TranscriptSegmentEntry>> {
        require(maxChars >= 128)
        val chunks = mutableListOf<List<TranscriptSegmentEntry>>()
        var current = mutableListOf<TranscriptSegmentEntry>()
        var size = 0
        for (segment in segments) {
            // Room for the speaker name plus a fixed per-segment overhead.
            val overhead = (segment.speaker?.length ?: 0) + 32
            // The target is the most text one piece can carry and still fit a chunk with its
            // overhead. It is at least 1, so each loop step always advances.
            val target = (maxChars - overhead).coerceAtLeast(1)
            val line = segment.text
            var offset = 0
            while (true) {
                var end = minOf(line.length, offset + target)
                if (end < line.length) {
                    val space = line.lastIndexOf(' ', end - 1)
                    // A break moves to a space only if that space lies past the middle of the
                    // window. For example, with offset 0 and target 1000, a space at 700 gives end
                    // 701, while a space at 300 keeps the hard cut at 1000.
                    if (space > offset + target / 2) end = space + 1
                    // Stepping back off a high surrogate moves the whole pair into the next piece.
                    if (end > offset && line[end - 1].isHighSurrogate()) end--
                }
                // A segment that fits whole is reused as it is. Pieces are copies that differ only
                // in their text.
                val part = if (offset == 0 && end == line.length) segment else segment.copy(text = line.substring(offset, end))
                val partChars = part.text.length + overhead
                // A chunk is closed only when it already holds something, so a part larger than
                // maxChars still gets a chunk of its own.
                if (current.isNotEmpty() && size + partChars > maxChars) {
                    chunks += current
                    current = mutableListOf()
                    size = 0
                }
                current += part
                size += partChars
                if (end >= line.length) break
                offset = end
            }
        }
        if (current.isNotEmpty()) chunks += current
        return chunks
    }

    /**
     * The number of passes a full map-reduce summary makes for [chunks] leaves: each level pairs
     * neighbours and carries an odd remainder up intact.
     */
    fun totalPasses(chunks: Int): Int {
        // Example with 5 chunks: the total starts at 5. Level 5 adds 2 and leaves 3, level 3 adds
        // 1 and leaves 2, and level 2 adds 1 and leaves 1, giving 9. Zero chunks give 0.
        var total = chunks
        var level = chunks
        while (level > 1) {
            total += level / 2
            level = level / 2 + level % 2
        }
        return total
    }
}
