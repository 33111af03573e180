/*
 * A recording's speaker turns as one stored string: "A:0-1200;B:1500-4000", channel then start
 * and end in ms. Parts that do not read are skipped.
 */
package app.alrenix.server.speakers

data class SpeakerTurn(val channel: SpeakerChannel, val startMs: Long, val endMs: Long)

object SpeakerTurnCodec {
    fun encode(turns: List<SpeakerTurn>): String = turns.joinToString(";") { "${it.channel}:${it.startMs}-${it.endMs}" }

    fun decode(encoded: String): List<SpeakerTurn> = encoded.split(';').mapNotNull { part ->
        val channel = SpeakerChannel.entries.firstOrNull { it.name == part.substringBefore(':') } ?: return@mapNotNull null
        val start = part.substringAfter(':').substringBefore('-').toLongOrNull() ?: return@mapNotNull null
        val end = part.substringAfter('-', "").toLongOrNull() ?: return@mapNotNull null
        SpeakerTurn(channel, start, end)
    }
}
