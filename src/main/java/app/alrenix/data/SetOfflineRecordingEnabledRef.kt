/*
 * Adapts AppPreferences.setOfflineRecordingEnabled to a one-argument function that stores the
 * given Boolean.
 */
package app.alrenix.data

internal class SetOfflineRecordingEnabledRef(private val receiver: AppPreferences) : kotlin.Function1<kotlin.Boolean, kotlin.Unit> {
  override fun invoke(value: kotlin.Boolean): kotlin.Unit = receiver.setOfflineRecordingEnabled(value)
}
