/*
 * Runs one shell command within a time bound. A daemon thread opens the channel and reads the
 * output lines, while the caller waits at most budgetMs. If the reader is still running after
 * that, the caller interrupts it and closes its channel on a separate thread.
 */
package app.alrenix.integrations.adb

import java.io.BufferedReader
import java.io.Closeable
import java.io.InputStream
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

object SetupShellCommand {
    private const val END = "ALRENIX_SETUP_FINISHED"

    class Channel(val input: InputStream, private val closeStream: () -> Unit) : Closeable {
        override fun close() = closeStream()
    }

    /** @return true when the [END] marker was read before the budget ran out. */
    fun run(
        command: String,
        budgetMs: Long = 3000L,
        onLine: (String) -> Unit = {},
        open: (String) -> Channel,
    ): Boolean {
        // The reader thread stores the opened channel here so the caller thread can close it on
        // timeout.
        val channel = AtomicReference<Channel?>()
        val complete = AtomicBoolean(false)
        val reader = Thread {
            runCatching {
                // The echo after ';' runs whatever the command's exit status is, so reading the
                // marker means the command ended, not that it succeeded.
                open("$command; echo $END")
                    .also(channel::set)
                    .use { opened ->
                        BufferedReader(opened.input.reader(), 8 * 1024).use { lines ->
                            while (!Thread.currentThread().isInterrupted) {
                                val line = lines.readLine() ?: break
                                // trim lets the marker match even with a trailing CR or spaces.
                                if (line.trim() == END) { complete.set(true); break }
                                onLine(line)
                            }
                        }
                    }
            }
        }.apply { isDaemon = true; name = "alrenix-setup-command"; start() }
        try {
            reader.join(budgetMs)
        } catch (_: InterruptedException) {
            Thread.currentThread().interrupt()
        }
        if (reader.isAlive) {
            // An interrupt alone does not unblock readLine on a stream, so closing the channel is
            // what ends a stuck read.
            reader.interrupt()
            // Closing may block, so it runs on its own thread.
            Thread {
                runCatching { channel.get()?.close() }
            }.apply { isDaemon = true; name = "alrenix-setup-close"; start() }
        }
        // A timeout, a failed open, or a stream that ends without the marker all give false. An
        // exception from onLine is swallowed by runCatching and also gives false.
        return complete.get()
    }
}
