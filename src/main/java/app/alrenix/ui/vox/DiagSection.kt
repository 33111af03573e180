/*
 * Groups a titled list of diagnostic checks, keeping their given order.
 */
package app.alrenix.ui.vox

internal data class DiagSection(val title: String, val checks: List<DiagCheck>)
