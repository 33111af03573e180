/*
 * Adapts AppPreferences.setVoipAutoStartEnabled to a one-argument function that stores the
 * Boolean.
 */
package app.alrenix.data

internal class SetVoipAutoStartEnabledRef(private val receiver: AppPreferences) : kotlin.Function1<kotlin.Boolean, kotlin.Unit> {
  override fun invoke(value: kotlin.Boolean): kotlin.Unit = receiver.setVoipAutoStartEnabled(value)
}
