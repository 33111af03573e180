/*
 * Keeps apart a success carrying the licence status, a refusal with reason and optional retry
 * delay, and a badly formatted code.
 */
package app.alrenix.licence

/** Résultat d'une activation par code */
sealed interface ActivationResult {
    data class Activated(val status: LicenceStatus) : ActivationResult

    /** Code refusé, avec sa raison */
    data class Refused(val reason: ServerStatus, val message: String?, val retryAfterSec: Long?) : ActivationResult

    /** Le format du code est faux */
    data object BadFormat : ActivationResult
}
