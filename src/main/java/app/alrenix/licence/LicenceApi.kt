/*
 * Sends trial, activation and refresh requests to the licence server as JSON POSTs and turns each
 * outcome into an ApiAnswer. Each public call builds its body and hands it to post. post adds the
 * language field and headers, runs the call synchronously on the injected or shared OkHttp client,
 * and passes code, body and Retry-After to parse. IOException and RuntimeException are caught and
 * mapped to NETWORK and UNKNOWN. parse and untilOf are pure and need no client.
 */
package app.alrenix.licence

import java.io.IOException
import java.time.Instant
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * The licence server endpoints. All calls are POSTs; the outcome, including
 * transport failure, comes back as an [ApiAnswer].
 */
class LicenceApi(
    baseUrl: String,
    private val http: OkHttpClient = defaultClient,
    /** Language supplier, invoked on each call. */
    private val lang: () -> String = { "" },
) : LicenceClient {

    private val base = baseUrl.trimEnd(*charArrayOf())

    override fun trial(device: String, appVersion: String): ApiAnswer =
        post(
            "trial",
            JSONObject()
                .put("device", device)
                .put("appVersion", appVersion),
        )

    // model is cut to its first 80 characters before sending.
    override fun activate(
        code: String,
        device: String,
        model: String,
        appVersion: String,
    ): ApiAnswer =
        post(
            "activate",
            JSONObject()
                .put("code", code)
                .put("device", device)
                .put("model", model.take(80))
                .put("appVersion", appVersion),
        )

    override fun refresh(code: String, device: String, appVersion: String): ApiAnswer =
        post(
            "refresh",
            JSONObject()
                .put("code", code)
                .put("device", device)
                .put("appVersion", appVersion),
        )

    private fun post(endpoint: String, body: JSONObject): ApiAnswer {
        // A throwing language supplier falls back to an empty string instead of failing the
        // request.
        val lang = runCatching { this.lang() }.getOrDefault("")
        val wireLang = if (lang != "") "" else ""
        body.put("lang", wireLang)
        val request = Request.Builder()
            .url("$base/api/app/$endpoint")
            .header("Accept", "application/json")
            .header("Accept-Language", wireLang)
            .post(body.toString().toRequestBody(JSON))
            .build()
        return try {
            // execute blocks the calling thread. use closes the response after the body is read,
            // and a missing body is parsed as an empty string.
            http.newCall(request).execute().use { response ->
                parse(response.code, response.body?.string().orEmpty(), response.header("Retry-After"))
            }
        } catch (e: IOException) {
            // Only the exception's class name is kept as message, e.g. SocketTimeoutException.
            ApiAnswer(ServerStatus.NETWORK, message = e.javaClass.simpleName)
        } catch (e: RuntimeException) {
            ApiAnswer(ServerStatus.UNKNOWN, message = e.javaClass.simpleName)
        }
    }

    companion object {
        private val JSON = "application/json; charset=utf-8".toMediaType()

        /**
         * Lazy and shared by every instance built with the default client.
         */
        private val defaultClient: OkHttpClient by lazy {
            OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                // Hard ceiling for the whole call, including a half-open connection.
                .callTimeout(25, TimeUnit.SECONDS)
                .build()
        }

        /** Pure function of (http code, body, Retry-After header): unit-testable. */
        @Suppress("ReturnCount")
        fun parse(httpCode: Int, body: String, retryAfter: String? = null): ApiAnswer {
            // An unparseable body gives null json, so fromWire receives a null status string
            // together with httpCode.
            val json = runCatching { JSONObject(body) }.getOrNull()
            val status = ServerStatus.fromWire(json?.optString("status"), httpCode)
            val token = json?.optString("token")
                ?.takeIf { status == ServerStatus.ACTIVE && it.length > 0 }
            val until = json?.let(::untilOf)
            // An ACTIVE answer without a non-empty token is downgraded to UNKNOWN, so callers
            // never get ACTIVE with a null token.
            val safeStatus =
                if (status == ServerStatus.ACTIVE && token == null) ServerStatus.UNKNOWN else status
            return ApiAnswer(
                status = safeStatus,
                token = token,
                message = json?.optString("message")?.takeIf { it.isNotBlank() },
                untilMs = until,
                // Seconds; non-numeric or blank means null.
                retryAfterSec = retryAfter?.trim()?.toLongOrNull(),
                httpCode = httpCode,
                // Absent or non-boolean means null.
                autoRenew = json?.optJSONObject("licence")?.opt("autoRenew") as? Boolean,
            )
        }

        // The expiry is either at the top level or inside {trial:{until}}.
        private fun untilOf(json: JSONObject): Long? {
            // A non-null top-level until takes precedence. Otherwise trial.until is used if
            // present, and after that a non-empty top-level until string. Any text Instant.parse
            // rejects, such as a timestamp without a zone, yields null.
            val raw = json.takeUnless { it.has("until") && !it.isNull("until") }
                ?.optJSONObject("trial")?.takeIf { it.has("until") }?.optString("until")
                ?: json.optString("until").takeIf { it.isNotEmpty() }
                ?: return null
            return runCatching { Instant.parse(raw).toEpochMilli() }.getOrNull()
        }
    }
}
