/*
 * The app's log: every line goes to logcat, and while debug logging is on (AppPreferences
 * isLoggingEnabled) also to a file in the app's files, which the diagnostics report shares.
 */
package app.alrenix.utils

import android.content.Context
import android.os.Build
import android.util.Log
import app.alrenix.BuildConfig
import app.alrenix.data.AppPreferences
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object AppLogger {
    private const val FILE_NAME = "app.log"

    @Volatile private var logFile: File? = null
    @Volatile private var prefs: AppPreferences? = null

    /** Learns the log location; called at process start, before clearLogs() can work. */
    fun init(context: Context) {
        val app = context.applicationContext
        logFile = File(app.filesDir, "logs/$FILE_NAME")
        prefs = AppPreferences(app)
    }

    fun v(tag: String, msg: String) { Log.v(tag, msg); write("V", tag, msg) }
    fun d(tag: String, msg: String) { Log.d(tag, msg); write("D", tag, msg) }
    fun i(tag: String, msg: String) { Log.i(tag, msg); write("I", tag, msg) }
    fun w(tag: String, msg: String) { Log.w(tag, msg); write("W", tag, msg) }

    fun e(tag: String, msg: String, t: Throwable? = null) {
        Log.e(tag, msg, t)
        write("E", tag, if (t == null) msg else "$msg\n${Log.getStackTraceString(t)}")
    }

    @Synchronized
    private fun write(level: String, tag: String, msg: String) {
        val file = logFile ?: return
        if (prefs?.isLoggingEnabled != true) return
        runCatching {
            file.parentFile?.mkdirs()
            val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(Date())
            file.appendText("$time $level/$tag: $msg\n")
        }
    }

    @Synchronized
    fun clearLogs() {
        logFile?.delete()
    }

    /** A report file in the cache: device and app header, then the log. Null when there is no log. */
    fun buildShareableReport(context: Context): File? {
        init(context)
        val log = logFile?.takeIf { it.isFile && it.length() > 0 } ?: return null
        val report = File(context.cacheDir, "reports/alrenix-report.txt")
        report.parentFile?.mkdirs()
        report.writeText(
            "AlreNix ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})\n" +
                "Android ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT}), ${Build.MANUFACTURER} ${Build.MODEL}\n\n",
        )
        synchronized(this) { report.appendText(log.readText()) }
        return report
    }
}
