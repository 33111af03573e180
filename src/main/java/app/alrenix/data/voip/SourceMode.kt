/*
 * How the audio source of a call is chosen: not recorded, asked each time, or picked automatically.
 */
package app.alrenix.data.voip

enum class SourceMode { OFF, ASK, AUTO }
