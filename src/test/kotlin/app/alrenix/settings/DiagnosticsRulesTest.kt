/*
 * Tests the setup-health rules and the diagnostics rows built from them, without an activity.
 * CallOutcomes turns a call's figures into an outcome, and SetupHealthStore records outcomes
 * together with a fingerprint of the settings. buildDiagnostics turns health, preferences and
 * permissions into rows, which the tests find by title. The last test covers the log ring that
 * SystemLogCollector joins into one report and removes when logging is switched off.
 */
package app.alrenix.settings

import app.alrenix.R
import app.alrenix.data.AppPreferences
import app.alrenix.data.RecordingState
import app.alrenix.data.health.CallOutcome
import app.alrenix.data.health.CallOutcomes
import app.alrenix.data.health.FailureReason
import app.alrenix.data.health.SetupFingerprint
import app.alrenix.data.health.SetupHealth
import app.alrenix.data.health.SetupHealthStore
import app.alrenix.data.health.record
import app.alrenix.system.diagnostics.SystemLogCollector
import app.alrenix.ui.vox.CheckStatus
import app.alrenix.ui.vox.DiagStrings
import app.alrenix.ui.vox.buildDiagnostics
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DiagnosticsRulesTest {
    private val context = RuntimeEnvironment.getApplication()
    private val prefs = AppPreferences(context)
    /**
     * One lookup for plain strings and one for strings with format arguments.
     */
    private val strings = DiagStrings({ context.getString(it) }, { id, args -> context.getString(id, *args) })

    /**
     * Flattens every section and keeps the rows with this title; an empty list means the row is
     * hidden.
     */
    private fun row(health: SetupHealth, title: Int) =
        buildDiagnostics(context, health, strings).flatMap { it.checks }.filter { it.title == context.getString(title) }

    @Test
    fun theLastCallProvesTheSetupUntilTheSetupChanges() {
        // Traced cases: first argument 0 with the second true gives DAEMON_DIED, and 0 with the
        // third true gives EMPTY_FILE. 100 with both false gives ONE_SIDED, and 100 with only the
        // third true gives Verified.
        assertEquals(CallOutcome.Failed(FailureReason.DAEMON_DIED), CallOutcomes.of(0, true, false))
        assertEquals(CallOutcome.Failed(FailureReason.EMPTY_FILE), CallOutcomes.of(0, false, true))
        assertEquals(CallOutcome.Failed(FailureReason.ONE_SIDED), CallOutcomes.of(100, false, false))
        assertEquals(CallOutcome.Verified, CallOutcomes.of(100, false, true))

        val store = SetupHealthStore(context)
        // Nothing recorded yet reads as Unverified.
        assertEquals(SetupHealth.Unverified, store.current())
        store.record(CallOutcome.Failed(FailureReason.ONE_SIDED), 5, "call.m4a", SetupFingerprint.of(prefs))
        assertEquals(SetupHealth.LastCallFailed(FailureReason.ONE_SIDED), store.current())
        store.record(CallOutcome.Verified, 7, "call.m4a", SetupFingerprint.of(prefs))
        // A later record replaces the failure, and Verified carries the second argument given to
        // record.
        assertEquals(SetupHealth.Verified(7), store.current())
        prefs.audioSource = "voice-call-dual"
        // Changing the audio source changes the fingerprint, so the stored result no longer counts
        // and health turns stale.
        assertEquals(SetupHealth.StaleAfterChange, store.current())
    }

    @Test
    fun rowsFollowWhatTheyRead() {
        val unverified = SetupHealth.Unverified
        // Nothing granted: a missing permission fails with the app settings fix; contacts only warn.
        val phone = row(unverified, R.string.vox_dc_perm_phone).single()
        assertEquals(CheckStatus.FAIL, phone.status)
        assertEquals(context.getString(R.string.vox_fix_app_settings), phone.fixLabel)
        assertEquals(CheckStatus.WARN, row(unverified, R.string.vox_dc_perm_contacts).single().status)

        // Opens the app's preference file directly, to set the key the network row reads.
        val stored = context.getSharedPreferences("alrenix_prefs", 0)
        // With no stored value the row is pending. The test shows 18 gives WARN and 13 gives OK.
        assertEquals(CheckStatus.PENDING, row(unverified, R.string.vox_dc_net).single().status)
        stored.edit().putInt("vox_last_call_network", 18).commit()
        assertEquals(CheckStatus.WARN, row(unverified, R.string.vox_dc_net).single().status)
        stored.edit().putInt("vox_last_call_network", 13).commit()
        assertEquals(CheckStatus.OK, row(unverified, R.string.vox_dc_net).single().status)

        // The app call capture row shows only while app calls are recorded and recording is on.
        assertEquals(0, row(unverified, R.string.vox_dc_voip_capture).size)
        prefs.voipRecordingEnabled = true
        assertEquals(1, row(unverified, R.string.vox_dc_voip_capture).size)
        prefs.recordingState = RecordingState.STOPPED
        assertEquals(0, row(unverified, R.string.vox_dc_voip_capture).size)

        // A one-sided call offers the dual source, unless it is the source already.
        val oneSided = SetupHealth.LastCallFailed(FailureReason.ONE_SIDED)
        val proof = row(oneSided, R.string.vox_dc_proof).first()
        assertEquals(context.getString(R.string.vox_fix_source_dual), proof.fixLabel)
        proof.fix!!(context)
        assertEquals("voice-call-dual", prefs.audioSource)
        // Once the source is already dual, the row offers no fix.
        assertNull(row(oneSided, R.string.vox_dc_proof).first().fix)
        // A cut-off call only warns, while a one-sided call fails.
        assertEquals(CheckStatus.WARN, row(SetupHealth.LastCallFailed(FailureReason.CUT_OFF), R.string.vox_dc_proof).first().status)
    }

    @Test
    fun theSystemLogReportJoinsTheRingOldestFirst() {
        val ring = File(context.filesDir, "logcat").apply { mkdirs() }
        File(ring, "logcat.txt").writeText("new\n")
        File(ring, "logcat.txt.1").writeText("old\n")
        // The numbered file holds the older lines, so the report puts it before logcat.txt.
        assertEquals("old\nnew\n", SystemLogCollector.buildReport(context)!!.readText())
        SystemLogCollector.onLoggingDisabled(context)
        // Switching logging off removes the whole ring folder.
        assertFalse(ring.exists())
    }
}
