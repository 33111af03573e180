/*
 * Wraps a panel server's device HTTP API in suspend calls that build JSON bodies, pass them
 * through one private send helper and map the JSON replies onto small data classes. Pairing
 * returns the device token that every later call hands to send, which attaches it as a "Device"
 * Authorization header. Creating a recording yields either an upload URL, to be used before
 * calling complete, or an immediate ready result. Any non-2xx reply is thrown as an exception
 * built by PanelApiException.from.
 */
package app.alrenix.panel

import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

/** Client for the panel's device API: pairing, status, recordings, heartbeat and unpairing. */
class PanelApi(baseUrl: String, private val http: OkHttpClient = defaultClient) {
  private val base = baseUrl.trimEnd('/')

  suspend fun pair(code: String, device: DeviceDescription, idempotencyKey: String): Pairing {
    val body = JSONObject()
      .put("code", code)
      .put("device", JSONObject()
        .put("model", device.model)
        .put("androidVersion", device.androidVersion)
        .put("appVersion", device.appVersion)
        .put("deviceName", device.deviceName))
      .put("idempotencyKey", idempotencyKey)
    // No token is sent, since pairing is the call that obtains it.
    val json = send("POST", "/api/device/pair", null, body).json
    // Only deviceId and deviceToken are required here. Absent names and licence become empty
    // strings, and a missing or non-object uploadPolicy falls back to DEFAULT_POLICY.
    return Pairing(
      deviceId = json.requireString("deviceId"),
      deviceToken = json.requireString("deviceToken"),
      orgName = json.optStringOrNull("orgName") ?: "",
      personName = json.optStringOrNull("personName") ?: "",
      licenceCode = json.optStringOrNull("licenceCode") ?: "",
      uploadPolicy = parsePolicy(json.optJSONObject("uploadPolicy")) ?: DEFAULT_POLICY,
    )
  }

  suspend fun status(token: String): Status {
    val json = send("GET", "/api/device/status", token).json
    val storage = json.optJSONObject("storage")
    // Unlike Pairing, absent text fields stay null here. paired and uploadsEnabled default to true
    // when missing, while storageConnected is true only when a storage object exists and its
    // connected flag is true.
    return Status(
      paired = json.optBoolean("paired", true),
      orgName = json.optStringOrNull("orgName"),
      personName = json.optStringOrNull("personName"),
      licenceCode = json.optStringOrNull("licenceCode"),
      storageConnected = storage?.optBoolean("connected", false) == true,
      storageProvider = storage?.optStringOrNull("provider"),
      uploadsEnabled = json.optBoolean("uploadsEnabled", true),
      uploadPolicy = parsePolicy(json.optJSONObject("uploadPolicy")),
    )
  }

  suspend fun createRecording(token: String, recording: RecordingRequest): CreateResult {
    val body = JSONObject()
      .put("clientId", recording.clientId)
      .putIfNotNull("startedAt", recording.startedAt)
      .putIfNotNull("durationSec", recording.durationSec)
      .put("direction", recording.direction)
      .put("source", recording.source)
      .putIfNotNull("contactName", recording.contactName)
      .putIfNotNull("contactNumber", recording.contactNumber)
      .put("fileName", recording.fileName)
      .put("mimeType", recording.mimeType)
      .put("sizeBytes", recording.sizeBytes)
    val json = send("POST", "/api/device/recordings", token, body).json
    val recordingId = json.requireString("recordingId")
    val uploadUrl = json.optStringOrNull("uploadUrl")
    // An upload URL wins over status. A reply with neither an upload URL nor status "ready" is
    // rejected, with 200 as the code because the HTTP call itself succeeded.
    return if (uploadUrl != null) {
      CreateResult.Upload(recordingId, checkedUploadUrl(uploadUrl))
    } else if (json.optStringOrNull("status") == "ready") {
      CreateResult.Ready(recordingId)
    } else throw PanelApiException(200, PanelApiException.INVALID_RESPONSE)
  }

  suspend fun complete(token: String, recordingId: String, sizeBytes: Long) {
    // The id is encoded as a single path segment so that slashes or spaces cannot change the
    // route; "a b/c" becomes "a%20b%2Fc".
    val path = "/api/device/recordings/${encodePathSegment(recordingId)}/complete"
    val result = send("POST", path, token, JSONObject().put("sizeBytes", sizeBytes))
    val status = result.json.optStringOrNull("status")
    // A missing status counts as success. Any status other than "ready" is reported as a 409
    // "upload_incomplete".
    if (status != null && status != "ready") throw PanelApiException(409, PanelApiException.UPLOAD_INCOMPLETE)
  }

  suspend fun heartbeat(token: String, appVersion: String, pendingUploads: Int, lastError: String?) {
    // lastError uses JSONObject.NULL because org.json's put with a null value removes the key.
    // This way the field is always present, as an explicit null when there is no error.
    send("POST", "/api/device/heartbeat", token, JSONObject()
      .put("appVersion", appVersion).put("pendingUploads", pendingUploads)
      .put("lastError", lastError ?: JSONObject.NULL))
  }

  suspend fun unpair(token: String) {
    send("POST", "/api/device/unpair", token, JSONObject())
  }

  data class DeviceDescription(
    val model: String,
    val androidVersion: String,
    val appVersion: String,
    val deviceName: String,
  )

  data class Pairing(
    val deviceId: String,
    val deviceToken: String,
    val orgName: String,
    val personName: String,
    val licenceCode: String,
    val uploadPolicy: UploadPolicy,
  )

  data class Status(
    val paired: Boolean,
    val orgName: String?,
    val personName: String?,
    val licenceCode: String?,
    val storageConnected: Boolean,
    val storageProvider: String?,
    val uploadsEnabled: Boolean,
    val uploadPolicy: UploadPolicy?,
  )

  data class UploadPolicy(val wifiOnly: Boolean, val maxFileMB: Int)

  data class RecordingRequest(
    val clientId: String,
    val startedAt: String?,
    val durationSec: Long?,
    val direction: String,
    val source: String,
    val contactName: String?,
    val contactNumber: String?,
    val fileName: String,
    val mimeType: String,
    val sizeBytes: Long,
  )

  sealed interface CreateResult {
    val recordingId: String

    data class Upload(override val recordingId: String, val uploadUrl: String) : CreateResult {
      // Keeps the upload URL out of logs and diagnostic output.
      override fun toString() = "Upload(recordingId=$recordingId, uploadUrl=<hidden>)"
    }
    data class Ready(override val recordingId: String) : CreateResult
  }

  private data class Reply(val code: Int, val json: JSONObject)

  private suspend fun send(
    method: String,
    path: String,
    token: String?,
    body: JSONObject? = null,
  ): Reply {
    val builder = Request.Builder().url("$base$path").header("Accept", "application/json")
    if (token != null) builder.header("Authorization", "Device $token")
    /**
     * OkHttp refuses a body on GET. Every other method always carries JSON, and an empty "{}" is
     * sent when no body is given, as unpair does.
     */
    builder.method(method, if (method == "GET") null else (body ?: JSONObject()).toString().toRequestBody(JSON))
    http.newCall(builder.build()).await().use { response ->
      val text = response.body?.string().orEmpty()
      // A blank or unparseable body becomes an empty object, so error mapping and optional lookups
      // see no fields instead of failing on the parse.
      val json = if (text.isBlank()) JSONObject() else runCatching { JSONObject(text) }.getOrDefault(JSONObject())
      if (response.isSuccessful) return Reply(response.code, json)
      throw PanelApiException.from(response.code, json)
    }
  }

  private fun checkedUploadUrl(url: String): String {
    val target = url.toHttpUrlOrNull()
    // Rejects URLs that do not parse. When the panel itself is reached over https, it also rejects
    // any non-https upload target, so a file is never sent over plain HTTP to an https panel.
    if (target == null || (base.startsWith("https://") && !target.isHttps)) {
      throw PanelApiException(200, PanelApiException.INVALID_RESPONSE)
    }
    return url
  }

  companion object {
    private val JSON = "application/json; charset=utf-8".toMediaType()
    val DEFAULT_POLICY = UploadPolicy(wifiOnly = false, maxFileMB = 200)
    /**
     * Shared by every PanelApi that is not given its own client. callTimeout caps a whole call,
     * including its retries and redirects, at 60 seconds.
     */
    val defaultClient = OkHttpClient.Builder()
      .connectTimeout(15, TimeUnit.SECONDS)
      .readTimeout(30, TimeUnit.SECONDS)
      .writeTimeout(30, TimeUnit.SECONDS)
      .callTimeout(60, TimeUnit.SECONDS)
      .build()

    internal fun parsePolicy(json: JSONObject?): UploadPolicy? = json?.let {
      // A missing or non-positive maxFileMB falls back to the default. For example, 0 or -5 gives
      // 200, while 50 stays 50.
      val mb = it.optInt("maxFileMB", DEFAULT_POLICY.maxFileMB).takeIf { v -> v > 0 } ?: DEFAULT_POLICY.maxFileMB
      UploadPolicy(it.optBoolean("wifiOnly", false), mb)
    }

    // URLEncoder form-encodes spaces as '+', which a path segment needs as %20.
    private fun encodePathSegment(value: String) =
      URLEncoder.encode(value, "UTF-8").replace("+", "%20")
  }
}

/*
 * Helpers for reading panel JSON bodies and for awaiting OkHttp calls from coroutines.
 */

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
