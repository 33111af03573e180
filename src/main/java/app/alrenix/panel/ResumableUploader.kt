/*
 * Uploads a recording to a resumable-upload session with HTTP PUT and resumes after interruptions.
 * upload can first ask the session for its offset through queryOffset, then sends the remaining
 * bytes through putBytes, whose RangeBody streams them straight from the source. After a transient
 * failure, upload asks for the offset again and retries, up to maxInterruptions times. nextOffset
 * turns a 308 reply's Range header into the next byte to send, and skipFully moves the stream to
 * that byte. Source read errors are wrapped as SourceReadException so they propagate instead of
 * counting as interruptions.
 */
package app.alrenix.panel

import java.io.IOException
import java.io.InputStream
import java.util.concurrent.TimeUnit
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okio.BufferedSink

/**
 * Sends a recording's bytes to a resumable-upload session.
 *
 * The two failure modes below it must never look alike: a session that is
 * gone is reported as [Outcome.SessionExpired], while a file that can no
 * longer be read surfaces as [SourceReadException] instead of being retried.
 */
class ResumableUploader(
    http: OkHttpClient = defaultClient,
    private val maxInterruptions: Int = 3,
) {
    /** OkHttp must not retry on its own; interruptions are handled here. */
    private val http: OkHttpClient = http.newBuilder().retryOnConnectionFailure(false).build()

    /**
     * Results that upload returns; every other ending leaves it as an exception.
     */
    sealed interface Outcome {
        data object Complete : Outcome
        /** 404/410: the session is gone. */
        data object SessionExpired : Outcome
    }

    /** A non-transient refusal of the session itself — it is not retried. */
    class UploadRejected(val httpStatus: Int) :
        IOException("Upload rejected with HTTP $httpStatus")

    /** The recording could not be read. Distinct from every network failure. */
    class SourceReadException(cause: Throwable?) :
        IOException("The recording could not be read", cause)

    /**
     * What queryOffset learned: the session is finished, is gone, or wants bytes from a given
     * offset.
     */
    internal sealed interface Offset {
        data object Complete : Offset
        data object Expired : Offset
        data class Resume(val from: Long) : Offset
    }

    suspend fun upload(
        uploadUrl: String,
        source: UploadSource,
        sessionMayHaveBytes: Boolean,
        onProgress: (uploadedBytes: Long, totalBytes: Long) -> Unit = { _, _ -> },
    ): Outcome {
        val size = source.size
        require(size > 0) { "Nothing to upload" }

        // Without a probe the upload starts at byte 0; with one, a session that is already
        // complete or expired returns before any bytes are sent.
        var offset = if (sessionMayHaveBytes) {
            when (val probe = queryOffset(uploadUrl, size)) {
                is Offset.Resume -> probe.from
                Offset.Complete -> return Outcome.Complete
                Offset.Expired -> return Outcome.SessionExpired
            }
        } else {
            0L
        }

        var interruptions = 0
        while (true) {
            // SourceReadException and UploadRejected are themselves IOExceptions, so they are
            // caught and rethrown first; otherwise the last clause would retry them as
            // interruptions.
            val failure: IOException = try {
                // A probe can return Resume(size) when the session stores every byte but reports
                // no completion; this is counted as an interruption, not sent as an empty PUT.
                if (offset >= size) {
                    throw IOException("Upload session holds every byte but is not finished")
                }
                return when (val code = putBytes(uploadUrl, source, offset, onProgress)) {
                    200, 201 -> Outcome.Complete
                    // A 308 after a PUT means the session kept only part of the body, so the
                    // re-probe below finds where to continue.
                    308 -> throw IOException("Upload session stored a partial body")
                    404, 410 -> Outcome.SessionExpired
                    in 500..Int.MAX_VALUE, 429, 408 -> throw IOException("Upload session answered HTTP $code")
                    else -> throw UploadRejected(code)
                }
            } catch (read: SourceReadException) {
                throw read
            } catch (rejected: UploadRejected) {
                throw rejected
            } catch (interrupted: IOException) {
                interrupted
            }

            // With maxInterruptions 3, failures one to three each lead to a re-probe, and the
            // fourth is rethrown, so there are at most four PUTs; an IOException from the re-probe
            // itself propagates directly.
            if (++interruptions > maxInterruptions) throw failure
            offset = when (val probe = queryOffset(uploadUrl, size)) {
                is Offset.Resume -> probe.from
                Offset.Complete -> return Outcome.Complete
                Offset.Expired -> return Outcome.SessionExpired
            }
        }
    }

    /** Asks the session how many bytes it already holds. */
    internal suspend fun queryOffset(uploadUrl: String, size: Long): Offset {
        val request = Request.Builder()
            .url(uploadUrl)
            .header("Content-Range", "bytes */$size")
            .put(ByteArray(0).toRequestBody(null))
            .build()
        http.newCall(request).await().use { response ->
            return when (response.code) {
                200, 201 -> Offset.Complete
                // A 308 reply's Range header names the stored bytes; if it is missing, nextOffset
                // gives 0.
                308 -> Offset.Resume(nextOffset(response.header("Range"), size))
                404, 410 -> Offset.Expired
                in 500..Int.MAX_VALUE, 429, 408 -> throw IOException("Upload status query answered HTTP ${response.code}")
                else -> throw UploadRejected(response.code)
            }
        }
    }

    private suspend fun putBytes(
        uploadUrl: String,
        source: UploadSource,
        offset: Long,
        onProgress: (Long, Long) -> Unit,
    ): Int {
        val size = source.size
        val request = Request.Builder()
            .url(uploadUrl)
            .put(
                RangeBody(source, offset, size - offset) { sent ->
                    onProgress(offset + sent, size)
                },
            )
            .apply {
                // The first PUT from 0 has no Content-Range. A resumed one names its slice, e.g.
                // offset 1000 of 5000 gives "bytes 1000-4999/5000", matching a contentLength of
                // 4000.
                if (offset > 0) header("Content-Range", "bytes $offset-${size - 1}/$size")
            }
            .build()
        http.newCall(request).await().use { return it.code }
    }

    /** Streams [remaining] bytes starting at [offset]; never buffers the file. */
    private class RangeBody(
        private val source: UploadSource,
        private val offset: Long,
        private val remaining: Long,
        private val onProgress: (Long) -> Unit,
    ) : RequestBody() {
        override fun contentType(): MediaType? = null

        override fun contentLength(): Long = remaining

        /** The body streams from the source once and must not be replayed. */
        override fun isOneShot(): Boolean = true

        override fun writeTo(sink: BufferedSink) {
            // Each writeTo opens a fresh stream and skips to offset, so every attempt starts at
            // the resume point.
            val input = readingFile { source.open() }
            try {
                readingFile { skipFully(input, offset) }
                val buffer = ByteArray(BUFFER_BYTES)
                var left = remaining
                var sent = 0L
                while (left > 0) {
                    val read = readingFile {
                        input.read(buffer, 0, minOf(buffer.size.toLong(), left).toInt())
                    }
                    // End of stream before remaining bytes are sent means the file is shorter than
                    // size.
                    if (read < 0) throw SourceReadException(null)
                    // Sink failures happen outside readingFile, so they stay plain IOExceptions
                    // and count as interruptions.
                    sink.write(buffer, 0, read)
                    left -= read
                    sent += read
                    // A throwing progress callback is ignored so it cannot fail the upload.
                    runCatching { onProgress(sent) }
                }
            } finally {
                runCatching { input.close() }
            }
        }

        /**
         * Any exception from the block becomes a SourceReadException, and an existing one is not
         * wrapped twice.
         */
        private inline fun <T> readingFile(block: () -> T): T =
            try {
                block()
            } catch (read: SourceReadException) {
                throw read
            } catch (failure: Exception) {
                throw SourceReadException(failure)
            }
    }

    companion object {
        private const val BUFFER_BYTES = 64 * 1024

        /**
         * The constructor rebuilds whichever client it gets with connection-failure retry turned
         * off, keeping these timeouts.
         */
        val defaultClient: OkHttpClient = OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(90, TimeUnit.SECONDS)
            .writeTimeout(90, TimeUnit.SECONDS)
            .build()

        /**
         * Turns the last stored byte named by the Range header into the offset
         * of the next byte to send, kept within 0..[size]; a missing or
         * unreadable header means 0.
         */
        internal fun nextOffset(rangeHeader: String?, size: Long): Long {
            val header = rangeHeader?.trim().orEmpty()
            if (header.isEmpty()) return 0L
            // "bytes=0-1023" gives "1023", so the next offset is 1024; text without '=' or '-'
            // gives an empty string and the result is 0.
            val lastByte = header.substringAfter('=', "").substringAfter('-', "")
                .trim().toLongOrNull() ?: return 0L
            // A range past the end becomes size, which upload then handles as an interruption.
            return (lastByte + 1).coerceIn(0, size)
        }

        /** Skips exactly [bytes] bytes, reading single bytes when skip makes no progress. */
        internal fun skipFully(input: InputStream, bytes: Long) {
            var left = bytes
            while (left > 0) {
                // skip may return 0 before the end of the stream, so one read tells a stall from
                // the end.
                val skipped = input.skip(left)
                if (skipped > 0) {
                    left -= skipped
                } else {
                    // The call sits inside readingFile, so this surfaces as SourceReadException.
                    if (input.read() < 0) throw IOException("The file is shorter than the resume offset")
                    left--
                }
            }
        }
    }
}
