/*
 * The app's link to the recorder daemon. The daemon runs under the shell identity and listens on
 * the abstract socket SOCKET; the app reaches it through adbd's localabstract: service. Each call
 * is one text line out and one line back; a broken link closes and reports not connected.
 */
package app.alrenix.server

import android.content.Context
import app.alrenix.integrations.adb.AdbConnectionManager
import app.alrenix.integrations.adb.AdbStream
import java.io.IOException

/** The recorder daemon's calls. Each one may throw when the link breaks. */
interface RecorderService {
    fun isRecording(): Boolean

    /** 1 answered, 0 ringing, -1 the app's call notification never shows a timer, else no call notification. */
    fun voipCallAnswered(callPackage: String): Int

    fun voipCallerName(callPackage: String): String?

    fun hostUid(): Int

    fun setLogging(enabled: Boolean)

    fun clearDiagnostics()
}

object RecorderConnection {
    const val SOCKET = "alrenix_recorder"

    @Volatile private var link: Link? = null

    val service: RecorderService? get() = link?.takeIf { it.isOpen }

    fun isConnected(): Boolean = link?.isOpen == true

    /** Opens the link; false when adbd is not connected or the daemon does not listen. */
    @Synchronized
    fun connect(context: Context): Boolean {
        if (isConnected()) return true
        val stream = runCatching {
            AdbConnectionManager.getInstance(context).openStream("localabstract:$SOCKET")
        }.getOrNull() ?: return false
        link = Link(stream)
        return true
    }

    private class Link(private val stream: AdbStream) : RecorderService {
        private val input = stream.openInputStream().bufferedReader()
        private val output = stream.openOutputStream()

        val isOpen: Boolean get() = stream.isOpen

        @Synchronized
        private fun call(request: String): String = try {
            output.write("$request\n".toByteArray())
            input.readLine() ?: throw IOException("the recorder daemon closed the link")
        } catch (e: IOException) {
            stream.close()
            throw e
        }

        override fun isRecording() = call("isRecording").toBooleanStrict()
        override fun voipCallAnswered(callPackage: String) = call("voipCallAnswered $callPackage").toInt()
        override fun voipCallerName(callPackage: String) = call("voipCallerName $callPackage").ifEmpty { null }
        override fun hostUid() = call("hostUid").toInt()
        override fun setLogging(enabled: Boolean) { call("setLogging $enabled") }
        override fun clearDiagnostics() { call("clearDiagnostics") }
    }
}
