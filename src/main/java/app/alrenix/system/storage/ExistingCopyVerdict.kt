/*
 * Two-valued verdict: an existing destination copy is either complete or partial.
 */
package app.alrenix.system.storage

/** Whether a copy already at the destination is complete. */
enum class ExistingCopyVerdict {
    COMPLETE,

    PARTIAL,
}
