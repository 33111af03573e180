/*
 * Maps a licence status and the recorder's current state to one Home card kind plus a suggested
 * action. `decide` delegates to `decideWithPurchase`, then swaps a BUY action for ENTER_CODE when
 * purchase links are off. The licence is checked first. Only when it allows use does the recorder
 * state pick the card, and a READY recorder is further split by trial days left and renewal stage.
 */
package app.alrenix.onboarding

import app.alrenix.licence.LicenceEvaluator
import app.alrenix.licence.LicenceRenewal
import app.alrenix.licence.LicenceStatus

/**
 * The Home status card — what it says depends on the licence and on how the recorder is working.
 */
object HomeStatusCard {
    enum class Kind {
        ALL_WORKS,        // recording normally, licence fine
        TRIAL_ENDING,     // recording normally, but the trial runs out soon
        ENDING,           // a reminder that the licence ends
        GRACE,            // the licence is in its grace stage
        NEEDS_CODE,       // no licence in use
        CHECKING_LICENCE, // verification has not reached a conclusion
        NEEDS_CONNECTION, // a connection is missing
        NEEDS_FOLDER,     // no folder selected
        RECORDING_OFF,    // recording is switched off
        STARTING,         // on, but not ready yet
    }

    enum class Action { NONE, ENTER_CODE, BUY, CONNECT_PHONE, PICK_FOLDER, TURN_ON_RECORDING }

    data class Card(val kind: Kind, val action: Action)

    /** What the recorder is doing right now. */
    enum class Recorder { READY, STARTING, STOPPED, NO_FOLDER, NEEDS_CONNECTION }

    /** Days left in the trial at which the card starts telling the user it is ending. */
    const val TRIAL_ENDING_DAYS = 7

    /**
     * When [purchaseLinks] is false, a buy action is replaced by entering a code.
     */
    fun decide(
        licence: LicenceStatus,
        recorder: Recorder,
        nowMs: Long,
        purchaseLinks: Boolean = true,
    ): Card {
        val card = decideWithPurchase(licence, recorder, nowMs)
        // Example: an expired licence gives NEEDS_CODE with BUY, and with `purchaseLinks` false it
        // becomes NEEDS_CODE with ENTER_CODE. Cards whose action is not BUY are returned
        // unchanged.
        if (purchaseLinks || card.action != Action.BUY) return card
        return card.copy(action = Action.ENTER_CODE)
    }

    private fun decideWithPurchase(
        licence: LicenceStatus,
        recorder: Recorder,
        nowMs: Long,
    ): Card {
        // Computed for every call but read only in the READY branch, where a null offer or any
        // other stage ends in ALL_WORKS.
        val offer = LicenceRenewal.offer(licence, nowMs)

        // The licence wins over everything else. NotVerified means "not decided yet" and
        // gets its own card.
        if (!LicenceEvaluator.allows(licence)) {
            val kind = if (licence is LicenceStatus.NotVerified) Kind.CHECKING_LICENCE
            else Kind.NEEDS_CODE
            // Only an expired licence offers buying again.
            val action = if (licence is LicenceStatus.Expired) Action.BUY else Action.ENTER_CODE
            return Card(kind, action)
        }

        // Recorder problems are reported only for a licence that allows use, and each state maps
        // to one fixed kind and action.
        return when (recorder) {
            Recorder.NEEDS_CONNECTION -> Card(Kind.NEEDS_CONNECTION, Action.CONNECT_PHONE)
            Recorder.NO_FOLDER -> Card(Kind.NEEDS_FOLDER, Action.PICK_FOLDER)
            Recorder.STOPPED -> Card(Kind.RECORDING_OFF, Action.TURN_ON_RECORDING)
            Recorder.STARTING -> Card(Kind.STARTING, Action.NONE)
            Recorder.READY -> {
                // A trial close to its end says so before any renewal stage.
                if (licence is LicenceStatus.Trial && licence.daysLeft <= TRIAL_ENDING_DAYS) {
                    // Example: a Trial with daysLeft 7 gets TRIAL_ENDING even if the renewal stage
                    // is ENDING or GRACE. With 8 days left, the renewal stage decides instead.
                    Card(Kind.TRIAL_ENDING, Action.BUY)
                } else when (offer?.stage) {
                    LicenceRenewal.Stage.ENDING -> Card(Kind.ENDING, Action.BUY)
                    LicenceRenewal.Stage.GRACE -> Card(Kind.GRACE, Action.BUY)
                    else -> Card(Kind.ALL_WORKS, Action.NONE)
                }
            }
        }
    }
}
