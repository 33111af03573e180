/*
 * Carries string lookup by integer id and argument formatting as plain function values.
 */
package app.alrenix.ui.vox

internal data class DiagStrings(
    val get: (Int) -> String,
    val fmt: (Int, Array<out Any>) -> String,
)
