/*
 * Checks three recording rules without a phone: VoipAnswerHold.decide, the ScrcpyClient stream
 * parser fed from byte arrays, and FirstSpeakerHeuristic on segment strings. parse runs the client
 * over a stream, counts packets and keeps the end error, and packet builds one framed packet.
 */
package app.alrenix.recording

import app.alrenix.data.ChannelMap
import app.alrenix.data.FirstSpeakerHeuristic
import app.alrenix.integrations.scrcpy.ScrcpyAudioCodec
import app.alrenix.integrations.scrcpy.ScrcpyClient
import app.alrenix.services.recording.VoipAnswerHold
import app.alrenix.services.recording.VoipAnswerHold.Decision.HOLD
import app.alrenix.services.recording.VoipAnswerHold.Decision.RELEASE
import java.nio.ByteBuffer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RecordingRulesTest {
    @Test
    fun answerHoldReleasesOnAnswerNoTimerOldDaemonOrTimeout() {
        assertEquals(RELEASE, VoipAnswerHold.decide(1, 0, false))
        assertEquals(RELEASE, VoipAnswerHold.decide(-1, 0, false))
        assertEquals(RELEASE, VoipAnswerHold.decide(null, 0, false))
        // With the first value 0, the hold lasts through 60,000 and ends by 120,000.
        assertEquals(HOLD, VoipAnswerHold.decide(0, 60_000, true))
        assertEquals(RELEASE, VoipAnswerHold.decide(0, 120_000, true))
        // No call notification: held through a grace period, longer once one was seen ringing.
        assertEquals(HOLD, VoipAnswerHold.decide(-2, 1_000, false))
        // With -2, 1,000 still holds and 6,000 releases unless the last flag is true.
        assertEquals(RELEASE, VoipAnswerHold.decide(-2, 6_000, false))
        assertEquals(HOLD, VoipAnswerHold.decide(-2, 6_000, true))
    }

    private fun parse(stream: ByteArray): Pair<Int, String?> {
        var packets = 0
        // The marker stays only if the parser never reports an end.
        var end: String? = "not ended"
        ScrcpyClient(stream.inputStream(), ScrcpyAudioCodec.AAC, object : ScrcpyClient.AudioPacketListener {
            override fun onAudioPacket(packet: ScrcpyClient.AudioPacket) { packets++ }
            override fun onMetadataReceived(codec: ScrcpyAudioCodec) = Unit
            override fun onStreamEnd(error: String?) { end = error }
        }).start()
        return packets to end
    }

    /**
     * Each packet is 8 bytes of flags, 4 bytes of size, then size zero bytes, 12 + size bytes in
     * all.
     */
    private fun packet(flags: Long, size: Int) = ByteBuffer.allocate(12 + size).putLong(flags).putInt(size).array()

    @Test
    fun streamParserEndsOnDisabledStreamsMissingConfigAndBadSizes() {
        val aac = ByteBuffer.allocate(4).putInt(0x00616163).array()
        // A packet flagged with bit 62 comes first, then a 6-byte packet; both count and the
        // stream ends with no error.
        assertEquals(2 to null, parse(aac + packet(1L shl 62, 2) + packet(0, 6)))
        assertEquals(0, parse(ByteArray(4)).first)
        assertEquals("The audio stream is disabled: the phone could not capture audio", parse(ByteArray(4)).second)
        assertEquals("The audio stream is disabled: the server's audio configuration failed", parse(byteArrayOf(0, 0, 0, 1)).second)
        // Without the flagged packet first, the 6-byte packet is not counted.
        assertEquals(0, parse(aac + packet(0, 6)).first)
        // A declared size of 2 shl 20, which is 2,097,152 bytes, ends the stream after the first
        // packet.
        assertEquals(1, parse(aac + packet(1L shl 62, 2) + packet(0, 2 shl 20)).first)
    }

    @Test
    fun firstSpeakerIsFarOnlyWithAClearGreetingAndBothSides() {
        // Only the first string gives B_IS_FAR; overlapping speech, or one side alone, stays
        // UNKNOWN.
        assertEquals(ChannelMap.B_IS_FAR, FirstSpeakerHeuristic.observe("MIXED:0-100;B:200-900;A:1500-3000"))
        assertEquals(ChannelMap.UNKNOWN, FirstSpeakerHeuristic.observe("B:0-300;A:200-900"))
        assertEquals(ChannelMap.UNKNOWN, FirstSpeakerHeuristic.observe("A:0-900;A:1500-2000"))
    }
}
