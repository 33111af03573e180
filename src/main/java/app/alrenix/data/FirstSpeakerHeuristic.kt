/*
 * Infers a channel map from one recording's encoded diarization turns by taking the channel of the
 * first A or B turn as far. The guess is dropped when the next turn starts too soon after it or
 * when only one of A and B ever speaks. Every failed check returns UNKNOWN, so each result is at
 * most a single weak guess.
 */
package app.alrenix.data

import app.alrenix.server.speakers.SpeakerChannel
import app.alrenix.server.speakers.SpeakerTurnCodec

/**
 * Reads a recording's diarization turns and infers which stereo channel is
 * the device owner (near) vs the other side of the call (far).
 *
 * Weak signal: the channel of the first speaker is taken as far. To limit
 * false positives we require:
 *  - The first turn on [SpeakerChannel.A] or [SpeakerChannel.B] is used;
 *    turns on any other channel are skipped.
 *  - If another turn follows it, that turn must start at least
 *    [MIN_GREETING_MS] later, to ignore short misfires.
 *  - Both [SpeakerChannel.A] and [SpeakerChannel.B] must appear among the
 *    turns.
 */
object FirstSpeakerHeuristic {
    /**
     * Minimum gap (ms) between the start of the first turn and the start of
     * the next one. Guards against short ambient bursts ("hm", "yeah") that
     * land before the real hello.
     */
    private const val MIN_GREETING_MS = 400L

    /**
     * Returns the inferred channel map for a turn list, or UNKNOWN when the
     * data doesn't support a conclusion.
     */
    fun observe(encodedTurns: String): ChannelMap {
        val turns = SpeakerTurnCodec.decode(encodedTurns)
        if (turns.isEmpty()) return ChannelMap.UNKNOWN
        val firstIndex = turns.indexOfFirst { it.channel == SpeakerChannel.A || it.channel == SpeakerChannel.B }
        if (firstIndex < 0) return ChannelMap.UNKNOWN

        val first = turns[firstIndex]
        // The next turn is checked whatever its channel, not only A or B; with no next turn the
        // gap check is skipped.
        val second = turns.getOrNull(firstIndex + 1)
        // Example: first at 1000 ms and next at 1300 ms is a 300 ms gap, below 400, so UNKNOWN;
        // next at 1400 passes.
        if (second != null && second.startMs - first.startMs < MIN_GREETING_MS) return ChannelMap.UNKNOWN

        // Both channels must appear — otherwise this call probably has one
        // dominant speaker and we can't distinguish.
        val channelSet = turns.map { it.channel }.filter { it == SpeakerChannel.A || it == SpeakerChannel.B }.toSet()
        if (channelSet.size < 2) return ChannelMap.UNKNOWN

        // first is always A or B here, so else means B.
        return when (first.channel) {
            SpeakerChannel.A -> ChannelMap.A_IS_FAR
            else -> ChannelMap.B_IS_FAR
        }
    }
}
