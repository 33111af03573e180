/*
 * Five outcome levels a diagnostic check can report, including a pending state.
 */
package app.alrenix.ui.vox

internal enum class CheckStatus { OK, WARN, FAIL, INFO, PENDING }
