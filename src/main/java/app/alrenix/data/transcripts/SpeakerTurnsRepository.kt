/*
 * Keeps each recording's speaker turns (SpeakerTurnCodec's string) in a private preferences file,
 * keyed by the recording's name. Storing a recording's turns also feeds the channel map: the
 * recording's first-speaker guess joins the last guesses, and the map they corroborate is kept.
 */
package app.alrenix.data.transcripts

import android.content.Context
import app.alrenix.data.AppPreferences
import app.alrenix.data.ChannelMap
import app.alrenix.data.ChannelMapCorroboration
import app.alrenix.data.FirstSpeakerHeuristic
import app.alrenix.server.speakers.SpeakerTurn
import app.alrenix.server.speakers.SpeakerTurnCodec
import app.alrenix.utils.AppLogger

object SpeakerTurnsRepository {
    private const val FILE = "speaker_turns"
    private const val KEY_GUESSES = "channel_guesses"
    private const val GUESSES_KEPT = 5

    private fun store(context: Context) = context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    /** Stores the turns a transcription run labelled; false when there were none. */
    fun storeFromRecording(context: Context, displayName: String, turns: List<SpeakerTurn>): Boolean {
        if (turns.isEmpty()) return false
        val encoded = SpeakerTurnCodec.encode(turns)
        store(context).edit().putString(displayName, encoded).apply()
        observe(context, encoded)
        return true
    }

    /**
     * After a call: the turns already stored under [displayName] feed the channel map again when
     * [reobserve] is set. Returns whether the recording has turns.
     */
    fun collectAfterCall(context: Context, displayName: String, reobserve: Boolean): Boolean {
        val encoded = store(context).getString(displayName, null) ?: return false
        if (reobserve) observe(context, encoded)
        return true
    }

    private fun observe(context: Context, encoded: String) {
        val prefs = store(context)
        val guesses = (prefs.getString(KEY_GUESSES, "")!!.split(',').filter(String::isNotEmpty).map(ChannelMap::fromKey) +
            FirstSpeakerHeuristic.observe(encoded)).takeLast(GUESSES_KEPT)
        prefs.edit().putString(KEY_GUESSES, guesses.joinToString(",") { it.key }).apply()
        val trusted = ChannelMapCorroboration.trusted(guesses)
        AppPreferences(context).channelMap = trusted.key
        AppLogger.d("CV:SpeakerTurns", "Channel map ${trusted.key} from ${guesses.size} guesses")
    }
}
