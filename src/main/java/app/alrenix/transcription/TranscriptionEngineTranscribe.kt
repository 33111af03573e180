/*
 * Runs one recording through WhisperNative: the audio is decoded to 16 kHz mono floats in [-1, 1],
 * the model named by model (a TranscriptionModel id, or a file path) is loaded, and the segments
 * with their word timings are read back, in milliseconds from the start of the recording. The
 * native context is always freed. segmentWords gives one word a line as "startMs<TAB>endMs<TAB>text".
 */
package app.alrenix.transcription

import android.content.Context
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import app.alrenix.audio.StereoPcm16
import app.alrenix.server.speakers.OfflineSpeakerLabeller
import app.alrenix.transcription.model.TranscriptionModel
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private const val WHISPER_RATE = 16_000

/** Transcribes [uri] with [model]; [filenameStem] names the recording in errors. */
internal suspend fun TranscriptionEngine.transcribe(
    context: Context,
    uri: Uri,
    filenameStem: String,
    model: String,
    prompt: String,
    settings: DecodeSettings,
    speaker: OfflineSpeakerLabeller,
): List<TranscriptSegment> = withContext(Dispatchers.Default) {
    val modelFile = TranscriptionModel.entries.firstOrNull { it.id == model }
        ?.let { File(File(context.filesDir, "models"), it.fileName) } ?: File(model)
    val audio = decodeMono16k(context, uri, speaker)
    val ptr = WhisperNative.initContext(modelFile.path, context.applicationInfo.nativeLibraryDir)
    check(ptr != 0L) { "$filenameStem: the speech model did not load" }
    try {
        // The native side takes "auto" for auto-detect and "" for no prompt.
        WhisperNative.transcribe(
            ptr, audio, settings.threads, settings.language ?: TranscriptionLanguageChoice.AUTO, prompt,
            settings.vadModelPath, settings.beamSize, settings.maxTextCtx,
        )
        (0 until WhisperNative.segmentCount(ptr)).map { i ->
            TranscriptSegment(
                startMs = WhisperNative.segmentStartMs(ptr, i),
                endMs = WhisperNative.segmentEndMs(ptr, i),
                text = WhisperNative.segmentText(ptr, i).trim(),
                parts = WhisperNative.segmentWords(ptr, i).lines().mapNotNull { line ->
                    val (start, end, word) = line.split('\t', limit = 3).takeIf { it.size == 3 } ?: return@mapNotNull null
                    TranscriptSegment(start.toLong(), end.toLong(), word)
                },
            )
        }
    } finally {
        WhisperNative.freeContext(ptr)
    }
}

/** The recording's first audio track, decoded, mixed to mono and resampled to 16 kHz. */
private fun decodeMono16k(context: Context, uri: Uri, speaker: OfflineSpeakerLabeller): FloatArray {
    val extractor = MediaExtractor()
    extractor.setDataSource(context, uri, null)
    val track = (0 until extractor.trackCount)
        .first { extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME).orEmpty().startsWith("audio/") }
    extractor.selectTrack(track)
    val format = extractor.getTrackFormat(track)
    var channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
    var rate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
    val codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME)!!)
    var mono = FloatArray(1 shl 16)
    var size = 0
    try {
        codec.configure(format, null, null, 0)
        codec.start()
        val info = MediaCodec.BufferInfo()
        var inputDone = false
        while (true) {
            if (!inputDone) {
                val index = codec.dequeueInputBuffer(10_000)
                if (index >= 0) {
                    val read = extractor.readSampleData(codec.getInputBuffer(index)!!, 0)
                    if (read < 0) {
                        codec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                        inputDone = true
                    } else {
                        codec.queueInputBuffer(index, 0, read, extractor.sampleTime, 0)
                        extractor.advance()
                    }
                }
            }
            val index = codec.dequeueOutputBuffer(info, 10_000)
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                channels = codec.outputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                rate = codec.outputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE)
            } else if (index >= 0) {
                // 16-bit interleaved PCM: each frame's channels are averaged into one sample.
                val buffer = codec.getOutputBuffer(index)!!
                var bytes = ByteArray(buffer.remaining()).also { buffer.get(it) }
                var width = channels
                if (channels == 2) {
                    // A stereo recording (one call side a channel) also goes to the speaker
                    // labeller, and StereoPcm16 averages it.
                    speaker.feed(bytes, bytes.size)
                    val stereo = bytes
                    bytes = ByteArray(stereo.size / 2).also { StereoPcm16.average(stereo, stereo.size, it) }
                    width = 1
                }
                val pcm = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
                while (pcm.remaining() >= width) {
                    var sum = 0f
                    repeat(width) { sum += pcm.get() }
                    if (size == mono.size) mono = mono.copyOf(size * 2)
                    mono[size++] = sum / width / 32_768f
                }
                codec.releaseOutputBuffer(index, false)
                if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) break
            }
        }
    } finally {
        codec.release()
        extractor.release()
    }
    if (rate == WHISPER_RATE) return mono.copyOf(size)
    // Linear interpolation between the two nearest source samples.
    return FloatArray((size.toLong() * WHISPER_RATE / rate).toInt()) { i ->
        val position = i.toDouble() * rate / WHISPER_RATE
        val j = position.toInt()
        val next = if (j + 1 < size) mono[j + 1] else mono[j]
        mono[j] + (next - mono[j]) * (position - j).toFloat()
    }
}
