/*
 * The moments the user flagged during a call (ms from the start), kept per recording name in a
 * private preferences file.
 */
package app.alrenix.data.transcripts

import android.content.Context

object FlagRepository {
    private const val FILE = "call_flags"

    fun save(context: Context, displayName: String, offsetsMs: List<Long>) {
        if (offsetsMs.isEmpty()) return
        context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit()
            .putString(displayName, offsetsMs.joinToString(",")).apply()
    }

}
