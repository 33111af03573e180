/*
 * Reports that purchase links may be shown; the getter always returns true.
 */
package app.alrenix.licence

/**
 * Whether purchase links may be shown.
 */
object PurchaseLinks {

    val allowed: Boolean get() = true
}
