/*
 * Writes the JSON file kept next to a recording in its folder: the call's details for other tools
 * (the time, the number and contact, the calling app, the near channel). It is written when the
 * recording folder is set; the recording keeps its name, the sidecar takes the same stem.
 */
package app.alrenix.system.interop

import android.content.Context
import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import org.json.JSONObject

object MetadataSidecar {
    /** "call.aac" -> "call.json". */
    fun sidecarNameFor(displayName: String): String = "${displayName.substringBeforeLast('.')}.json"

    fun writeIfEnabled(
        context: Context,
        folderUri: Uri?,
        displayName: String,
        startedAtMillis: Long,
        durationMs: Long?,
        direction: String?,
        number: String?,
        contactName: String?,
        voipApp: String?,
        nearChannel: String?,
    ): Boolean {
        val folder = folderUri?.let { DocumentFile.fromTreeUri(context, it) } ?: return false
        val json = JSONObject()
            .put("recording", displayName)
            .put("startedAt", startedAtMillis)
            .putOpt("durationMs", durationMs)
            .putOpt("direction", direction)
            .putOpt("number", number)
            .putOpt("contactName", contactName)
            .putOpt("voipApp", voipApp)
            .putOpt("nearChannel", nearChannel)
        val name = sidecarNameFor(displayName)
        val file = folder.findFile(name) ?: folder.createFile("application/json", name) ?: return false
        context.contentResolver.openOutputStream(file.uri, "wt")?.use { it.write(json.toString(2).toByteArray()) } ?: return false
        return true
    }
}
