/*
 * Adapts AppPreferences.isVoipAutoStartEnabled to a no-argument function returning its Boolean.
 */
package app.alrenix.data

internal class IsVoipAutoStartEnabledRef(private val receiver: AppPreferences) : kotlin.Function0<kotlin.Boolean> {
  override fun invoke(): kotlin.Boolean = receiver.isVoipAutoStartEnabled()
}
