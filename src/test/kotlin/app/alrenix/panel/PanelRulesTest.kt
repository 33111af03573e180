/*
 * Checks the upload queue's state machine and PanelApi's reading of replies and errors, and ends
 * with one full pass against the panel server for blocked storage and a missing file. A loopback
 * HttpServer answers each request with the next entry in replies and logs the method, the raw
 * path, the Authorization header and the body into seen. call pushes one reply and runs one
 * PanelApi call against it, while failure returns the PanelApiException that call throws. The
 * machine tests need no server: they feed PanelSyncMachine.apply a row, an event and a timestamp,
 * then compare the rows it returns.
 */
package app.alrenix.panel

import app.alrenix.R
import app.alrenix.panel.db.PanelSyncDatabase
import app.alrenix.panel.db.PanelSyncItem
import app.alrenix.panel.db.PanelSyncState
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.KeyStoreStandIn
import stubs.PanelServer

@RunWith(RobolectricTestRunner::class)
class PanelRulesTest {
    /**
     * The starting row for the machine tests has updatedAt 1, so the timestamp passed to each
     * apply shows up as the new updatedAt.
     */
    private val row = PanelSyncItem(clientId = "c1", displayName = "a.m4a", createdAt = 1, updatedAt = 1)

    /** Answers each request with the next scripted reply and keeps what it was sent. */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    /**
     * Each entry has to be pushed before its request, because the handler takes replies in order
     * with removeFirst.
     */
    private val replies = ArrayDeque<Pair<Int, String>>()
    private val seen = mutableListOf<String>()
    /**
     * server.address.port reads the port the system picked for port 0, so the base URL points at
     * this server.
     */
    private val api = PanelApi("http://127.0.0.1:${server.address.port}/", OkHttpClient())

    init {
        server.createContext("/") { exchange ->
            exchange.use {
                // A missing Authorization header is logged as the text null, which the pairing
                // assertion relies on.
                seen += "${it.requestMethod} ${it.requestURI.rawPath} ${it.requestHeaders.getFirst("Authorization")} " +
                    it.requestBody.readBytes().decodeToString()
                val (status, body) = replies.removeFirst().let { (status, body) -> status to body.toByteArray() }
                // A length of -1 tells HttpServer to send no body, so an empty reply goes out with
                // nothing after the headers; any other body is sent with its exact length.
                it.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
                it.responseBody.write(body)
            }
        }
        server.start()
    }

    @After
    fun stop() = server.stop(0)

    private fun <T> call(status: Int, body: String, block: suspend PanelApi.() -> T): T {
        replies += status to body
        return runBlocking { api.block() }
    }

    /**
     * If the call succeeds, the null from exceptionOrNull fails the cast and the test errors.
     */
    private fun failure(status: Int, body: String, block: suspend PanelApi.() -> Unit): PanelApiException =
        runCatching { call(status, body, block) }.exceptionOrNull() as PanelApiException

    @Test
    fun theMachineWalksTheMainPathAndItsBranches() {
        // SessionCreated moves the base row to UPLOADING.
        val uploading = PanelSyncMachine.apply(row, SyncEvent.SessionCreated("r1", "https://u", 10), 2)
        assertEquals(PanelSyncState.UPLOADING, uploading.state)
        val verifying = PanelSyncMachine.apply(uploading, SyncEvent.UploadFinished, 3)
        // A short upload goes back to uploading on the same session.
        assertEquals(uploading.copy(updatedAt = 4), PanelSyncMachine.apply(verifying, SyncEvent.UploadIncomplete, 4))
        // Verified sets doneAt to the event time, here 5.
        val done = PanelSyncMachine.apply(verifying, SyncEvent.Verified, 5)
        assertEquals(PanelSyncState.DONE to 5L, done.state to done.doneAt)
        assertNull(done.uploadUrl)
        // A finished row takes no more events; a lost session starts over from PENDING.
        assertEquals(done, PanelSyncMachine.apply(done, SyncEvent.Failed("x"), 6))
        val expired = PanelSyncMachine.apply(uploading, SyncEvent.SessionExpired, 6)
        // An expired session drops the upload URL as well as the state.
        assertEquals(PanelSyncState.PENDING to null, expired.state to expired.uploadUrl)
        val blocked = PanelSyncMachine.apply(uploading, SyncEvent.Blocked("off"), 7)
        // Blocked leaves the state alone and only records its reason as lastError.
        assertEquals(PanelSyncState.UPLOADING to "off", blocked.state to blocked.lastError)
        // Each pair is a transition the machine refuses with IllegalStateException: UploadFinished
        // before any session, Verified while still uploading, and SessionExpired while verifying.
        for ((from, event) in listOf(row to SyncEvent.UploadFinished, uploading to SyncEvent.Verified, verifying to SyncEvent.SessionExpired)) {
            assertTrue(runCatching { PanelSyncMachine.apply(from, event, 8) }.exceptionOrNull() is IllegalStateException)
        }
    }

    @Test
    fun failuresCountUpToFailedAndOnlyRetryLeavesIt() {
        var item = row
        // After MAX_ATTEMPTS - 1 failures the row is still PENDING with that many attempts, so the
        // next Failed is the one that makes it FAILED.
        repeat(PanelSyncMachine.MAX_ATTEMPTS - 1) { item = PanelSyncMachine.apply(item, SyncEvent.Failed("net"), 2) }
        assertEquals(PanelSyncState.PENDING to PanelSyncMachine.MAX_ATTEMPTS - 1, item.state to item.attempts)
        item = PanelSyncMachine.apply(item, SyncEvent.Failed("net"), 3)
        assertEquals(PanelSyncState.FAILED, item.state)
        assertTrue(runCatching { PanelSyncMachine.apply(item, SyncEvent.UploadFinished, 4) }.isFailure)
        val retried = PanelSyncMachine.apply(item, SyncEvent.Retry, 5)
        // Retry resets attempts to 0 and clears lastError as well as the state.
        assertEquals(Triple(PanelSyncState.PENDING, 0, null), Triple(retried.state, retried.attempts, retried.lastError))
    }

    @Test
    fun theApiReadsRepliesByTheProtocol() {
        // The reply carries maxFileMB 0 and leaves the other fields out; the expected Pairing has
        // empty text fields and DEFAULT_POLICY in place of that policy.
        val paired = call(200, """{"deviceId":"d","deviceToken":"t","uploadPolicy":{"maxFileMB":0}}""") {
            pair("123456", PanelApi.DeviceDescription("M", "14", "0.9.1", "Anna"), "k")
        }
        assertEquals(PanelApi.Pairing("d", "t", "", "", "", PanelApi.DEFAULT_POLICY), paired)
        // Pairing sends no Authorization header and a JSON body.
        assertTrue(seen.last().startsWith("POST /api/device/pair null {"))
        // An empty 200 body still reads as paired true and storageConnected false.
        val status = call(200, "") { status("t") }
        assertEquals(true to false, status.paired to status.storageConnected)
        // The token goes out as "Device t" in the Authorization header, and this GET sends no
        // body.
        assertEquals("GET /api/device/status Device t ", seen.last())
        // An upload URL wins over a status; a reply with neither is malformed.
        val request = PanelApi.RecordingRequest("c", null, null, "in", "call", null, null, "a.m4a", "audio/mp4", 5)
        assertEquals(
            PanelApi.CreateResult.Upload("r", "http://127.0.0.1/u"),
            call(200, """{"recordingId":"r","uploadUrl":"http://127.0.0.1/u","status":"ready"}""") { createRecording("t", request) },
        )
        // With no upload URL, a ready status gives Ready.
        assertEquals(PanelApi.CreateResult.Ready("r"), call(200, """{"recordingId":"r","status":"ready"}""") { createRecording("t", request) })
        assertEquals("invalid_response", failure(200, """{"recordingId":"r"}""") { createRecording("t", request) }.code)
        // A pairing reply without a token is rejected in the same way.
        assertEquals("invalid_response", failure(200, """{"deviceId":"d"}""") { pair("1", PanelApi.DeviceDescription("", "", "", ""), "k") }.code)
        // The id is one path segment; a status other than ready means the upload is incomplete.
        assertTrue(failure(200, """{"status":"processing"}""") { complete("t", "a b/c", 5) }.isUploadIncomplete)
        // The id "a b/c" travels as a%20b%2Fc, so the space and the slash stay inside one segment.
        assertTrue(seen.last().startsWith("POST /api/device/recordings/a%20b%2Fc/complete"))
        call(200, "{}") { heartbeat("t", "0.9.1", 2, null) }
        // isNull holds whether lastError was sent as JSON null or left out.
        assertTrue(JSONObject(seen.last().substringAfter("Device t ")).isNull("lastError"))
    }

    @Test
    fun theApiSortsTheErrors() {
        val busy = failure(503, "") { unpair("t") }
        // A 503 with no body is coded http_503 and counts as transient.
        assertEquals("http_503" to true, busy.code to busy.isTransient)
        assertTrue(failure(401, """{"error":"device_revoked"}""") { unpair("t") }.isRevoked)
        assertTrue(failure(409, """{"error":"storage_not_connected"}""") { unpair("t") }.isBlocked)
        assertTrue(failure(413, "") { unpair("t") }.isTooLarge)
        // The message is cleaned: the dash becomes "-", the line break and spaces fold into one
        // space, and the ends are trimmed, giving "Bad - request".
        val refused = failure(400, """{"error":"odd","message":"Bad —\n request "}""") { unpair("t") }
        assertEquals("Bad - request" to false, refused.serverMessage to refused.isTransient)
        // unpair sends "{}" as its body under the device token.
        assertEquals("POST /api/device/unpair Device t {}", seen.last())
    }

    @Test
    fun aBlockedPanelHoldsTheQueueAndAMissingFileIsSkipped() {
        // This test uses the real preferences, database and token store, so the key store is
        // installed first.
        KeyStoreStandIn.install()
        val context = RuntimeEnvironment.getApplication()
        val prefs = PanelPreferences(context)
        val dao = PanelSyncDatabase.get(context).dao()
        // use closes the panel server when the block ends, even on a failed assertion.
        PanelServer().use { panel ->
            runBlocking { PanelSync.pair(context, panel.issueCode("North Office", "Anna Nowak")) }
            val sent = "Call_20260501_101500_+48123_Jan.m4a"
            // Only the first name gets a file and a catalog entry; the second is queued without
            // either.
            testRecording(context, sent, 100)
            for (name in listOf(sent, "Call_20260501_111500_+48123_Jan.m4a")) {
                runBlocking { PanelSync.enqueue(dao, prefs.installSalt, name, 1L) }
            }
            // With storage off, the pass must hold the queue instead of failing rows.
            panel.storageConnected = false

            assertEquals(PanelRunResult.BLOCKED, runBlocking { PanelSync.runSync(context, false, false) })
            assertEquals(context.getString(R.string.company_error_storage_not_connected), prefs.blockedReason)
            // The held row stays PENDING, so it can be sent once storage returns.
            assertEquals(PanelSyncState.PENDING, runBlocking { dao.findByName(sent) }!!.state)

            panel.storageConnected = true
            assertEquals(PanelRunResult.DONE, runBlocking { PanelSync.runSync(context, false, false) })
            // The successful pass also clears the blocked reason.
            assertNull(prefs.blockedReason)
            assertEquals(PanelSyncState.DONE, runBlocking { dao.findByName(sent) }!!.state)
            // The other recording isn't in the catalog: it leaves the queue as skipped, no error.
            val skipped = runBlocking { dao.findByName("Call_20260501_111500_+48123_Jan.m4a") }!!
            assertEquals(PanelSyncState.SKIPPED to context.getString(R.string.company_error_file_missing), skipped.state to skipped.lastError)
            // Skipping a missing file leaves no general error in preferences.
            assertNull(prefs.lastError)
        }
    }
}
