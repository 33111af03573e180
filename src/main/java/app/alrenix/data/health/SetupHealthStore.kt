/*
 * Keeps the outcome of the last call with the settings it was recorded under, and turns it into
 * the SetupHealth that Diagnostics shows: nothing recorded is Unverified, a changed setup is
 * StaleAfterChange, otherwise the outcome itself.
 */
package app.alrenix.data.health

import android.content.Context
import android.content.SharedPreferences
import app.alrenix.data.AppPreferences

class SetupHealthStore(private val context: Context) {
    internal val prefs: SharedPreferences =
        context.getSharedPreferences("setup_health", Context.MODE_PRIVATE)

    fun current(): SetupHealth {
        val kind = prefs.getString(KEY_OUTCOME, null) ?: return SetupHealth.Unverified
        if (prefs.getString(KEY_FINGERPRINT, null) != SetupFingerprint.of(AppPreferences(context)).value) {
            return SetupHealth.StaleAfterChange
        }
        val at = prefs.getLong(KEY_AT, 0L)
        return when (kind) {
            VERIFIED -> SetupHealth.Verified(at)
            NOT_RECORDED -> SetupHealth.CallNotRecorded(at)
            MISSED_NOT_READY -> SetupHealth.CallMissedNotReady(at)
            else -> FailureReason.entries.firstOrNull { it.name == kind }
                ?.let { SetupHealth.LastCallFailed(it) } ?: SetupHealth.Unverified
        }
    }

    internal companion object {
        const val KEY_OUTCOME = "outcome"
        const val KEY_AT = "at"
        const val KEY_NAME = "display_name"
        const val KEY_FINGERPRINT = "fingerprint"
        const val VERIFIED = "verified"
        const val NOT_RECORDED = "not_recorded"
        const val MISSED_NOT_READY = "missed_not_ready"
    }
}

/** Stores [outcome] of the call recorded as [displayName] at [atMillis] under [fingerprint]. */
fun SetupHealthStore.record(outcome: CallOutcome, atMillis: Long, displayName: String, fingerprint: SetupFingerprint) {
    val kind = when (outcome) {
        CallOutcome.Verified -> SetupHealthStore.VERIFIED
        CallOutcome.NotRecorded -> SetupHealthStore.NOT_RECORDED
        CallOutcome.MissedNotReady -> SetupHealthStore.MISSED_NOT_READY
        is CallOutcome.Failed -> outcome.reason.name
    }
    prefs.edit()
        .putString(SetupHealthStore.KEY_OUTCOME, kind)
        .putLong(SetupHealthStore.KEY_AT, atMillis)
        .putString(SetupHealthStore.KEY_NAME, displayName)
        .putString(SetupHealthStore.KEY_FINGERPRINT, fingerprint.value)
        .apply()
}
