/*
 * Reads facts about an audio file from its container. durationMs gives 0 when the length is not known.
 */
package app.alrenix.transcription

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri

object AudioDecoder {
    fun durationMs(context: Context, uri: Uri): Long = runCatching {
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(context, uri)
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull()
        } finally {
            retriever.release()
        }
    }.getOrNull() ?: 0L
}
