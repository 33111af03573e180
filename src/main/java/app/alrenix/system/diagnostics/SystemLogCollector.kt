/*
 * The system log (logcat) side of debug logging. While logging is on, logcat writes this app's
 * log into a ring of four 512 KB files; turning logging off stops it and deletes them. The report
 * joins the ring's files, oldest first, or, with no ring, what logcat still holds.
 */
package app.alrenix.system.diagnostics

import android.content.Context
import java.io.File

object SystemLogCollector {
    private var ring: Process? = null

    private fun ringDir(context: Context) = File(context.filesDir, "logcat")

    @Synchronized
    fun onLoggingEnabled(context: Context) {
        if (ring?.isAlive == true) return
        val dir = ringDir(context).apply { mkdirs() }
        ring = ProcessBuilder("logcat", "-v", "threadtime", "-f", File(dir, "logcat.txt").path, "-r", "512", "-n", "4")
            .start()
    }

    @Synchronized
    fun onLoggingDisabled(context: Context) {
        ring?.destroy()
        ring = null
        ringDir(context).deleteRecursively()
    }

    /** The report file in the cache's reports folder, or null when there is no system log. */
    fun buildReport(context: Context): File? {
        val report = File(context.cacheDir, "reports/alrenix-logcat.txt")
        report.parentFile?.mkdirs()
        // logcat.txt.3 is the oldest file of the ring and logcat.txt the newest.
        val files = ringDir(context).listFiles().orEmpty().sortedByDescending { it.name }
        report.outputStream().use { out ->
            if (files.isNotEmpty()) {
                files.forEach { f -> f.inputStream().use { it.copyTo(out) } }
            } else {
                runCatching {
                    ProcessBuilder("logcat", "-d", "-v", "threadtime").redirectErrorStream(true).start()
                        .inputStream.use { it.copyTo(out) }
                }
            }
        }
        if (report.length() > 0) return report
        report.delete()
        return null
    }
}
