/*
 * Adapts AppPreferences.setVoipRecordingEnabled to a one-argument function that stores the
 * Boolean.
 */
package app.alrenix.data

internal class SetVoipRecordingEnabledRef(private val receiver: AppPreferences) : kotlin.Function1<kotlin.Boolean, kotlin.Unit> {
  override fun invoke(value: kotlin.Boolean): kotlin.Unit = receiver.setVoipRecordingEnabled(value)
}
