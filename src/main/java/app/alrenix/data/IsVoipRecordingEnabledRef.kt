/*
 * Adapts AppPreferences.isVoipRecordingEnabled to a no-argument function returning its Boolean.
 */
package app.alrenix.data

internal class IsVoipRecordingEnabledRef(private val receiver: AppPreferences) : kotlin.Function0<kotlin.Boolean> {
  override fun invoke(): kotlin.Boolean = receiver.isVoipRecordingEnabled()
}
