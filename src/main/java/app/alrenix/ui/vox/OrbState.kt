/*
 * Declares the five OrbState values; the enum carries no data or behaviour.
 */
package app.alrenix.ui.vox

enum class OrbState { LIVE, READY, STARTING, ATTENTION, OFF }
