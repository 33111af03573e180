/*
 * Helpers for reading panel JSON bodies and for awaiting OkHttp calls from coroutines.
 */
package app.alrenix.panel

import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONObject

/**
 * A missing, null or blank field counts as a malformed response even though the HTTP request
 * succeeded.
 */
internal fun JSONObject.requireString(name: String): String =
    optStringOrNull(name) ?: throw PanelApiException(200, PanelApiException.INVALID_RESPONSE)

internal fun JSONObject.optStringOrNull(name: String): String? =
    if (isNull(name)) null else optString(name).ifBlank { null }

/**
 * Suspends until this [Call] completes, cancelling the in-flight request when the
 * surrounding coroutine is cancelled.
 */
suspend fun Call.await(): Response = suspendCancellableCoroutine { continuation ->
    enqueue(object : Callback {
        override fun onResponse(call: Call, response: Response) {
            // A response that arrives after cancellation is closed, since nothing will read or
            // release it.
            if (continuation.isActive) continuation.resume(response) else response.close()
        }

        override fun onFailure(call: Call, e: IOException) {
            // Failures after cancellation are dropped, because the coroutine has already finished
            // with cancellation.
            if (continuation.isActive) continuation.resumeWithException(e)
        }
    })
    continuation.invokeOnCancellation {
        // Cancelling the call aborts the request; any exception from cancel is ignored.
        runCatching { cancel() }
    }
}

/** Writes the field only when it has a value. */
internal fun JSONObject.putIfNotNull(name: String, value: Any?): JSONObject =
    if (value == null) this else put(name, value)
