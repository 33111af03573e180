/*
 * Pure rules that map settings and call status to an action, with no state and no required call
 * order. Carrier and VoIP decisions are made independently, and standsDownForAppCall settles which
 * path keeps the session when both could record.
 */
package app.alrenix.services.recording

/**
 * The decision rules that turn "a call happened" into "record / offer / ignore", kept in one
 * Android-free place.
 */
internal object RecordingPolicy {

    /** What to do on a carrier phone call. */
    enum class CarrierAction {
        /** Carrier capture is off — take no action. */
        IGNORE,

        /** Offer the recording; the user starts it. */
        OFFER,

        /** Start recording immediately. */
        RECORD,
    }

    /** What to do on a VoIP call. */
    enum class VoipAction {
        /** VoIP recording is off — take no action. */
        IGNORE,

        /** Offer the recording; the user starts it. */
        OFFER,

        /** Start recording immediately. */
        RECORD,
    }

    /**
     * Decides the carrier action for a call from whether carrier recording is enabled and
     * whether auto-start is on.
     */
    fun forCarrierCall(carrierEnabled: Boolean, autoRecord: Boolean): CarrierAction = when {
        // Enabled is checked first, so forCarrierCall(false, true) gives IGNORE; auto-record never
        // overrides a disabled carrier path.
        !carrierEnabled -> CarrierAction.IGNORE
        autoRecord -> CarrierAction.RECORD
        else -> CarrierAction.OFFER
    }

    /**
     * Whether the carrier path records automatically: carrier capture must be enabled and
     * auto-start must be set for the call's direction.
     */
    fun expectsCarrierRecording(carrierEnabled: Boolean, autoRecordForDirection: Boolean): Boolean =
        carrierEnabled && autoRecordForDirection

    /**
     * Decides the VoIP action for a detected VoIP call from whether VoIP recording is enabled and
     * whether auto-record is on. Independent of the carrier decision.
     */
    fun forVoipCall(voipEnabled: Boolean, autoStart: Boolean): VoipAction = when {
        !voipEnabled -> VoipAction.IGNORE
        // Reached only when VoIP is enabled; forVoipCall(true, false) falls through to OFFER.
        autoStart -> VoipAction.RECORD
        else -> VoipAction.OFFER
    }

    /**
     * Decides whether the carrier path stands down for a concurrent VoIP call. A running VoIP
     * recording always takes precedence; otherwise a live carrier call keeps the session, and
     * [modeIsInCommunication] is consulted only when no carrier call is up.
     */
    fun standsDownForAppCall(
        voipEnabled: Boolean,
        voipRecording: Boolean,
        carrierCallUp: Boolean,
        modeIsInCommunication: Boolean,
    ): Boolean = when {
        // With VoIP off the carrier path never stands down, even while the mode is in
        // communication.
        !voipEnabled -> false
        voipRecording -> true
        // Branch order sets priority: with VoIP enabled but not recording, a live carrier call
        // plus in-communication mode gives false, because this check comes before the mode.
        carrierCallUp -> false
        else -> modeIsInCommunication
    }
}
