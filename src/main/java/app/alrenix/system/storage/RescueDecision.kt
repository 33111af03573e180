/*
 * Four mutually exclusive outcomes, and exactly one is chosen.
 */
package app.alrenix.system.storage

enum class RescueDecision { WAIT, SAVE_NAMED, LEAVE_UNATTRIBUTED, DISCARD_EMPTY }
