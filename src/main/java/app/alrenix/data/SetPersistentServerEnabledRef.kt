/*
 * Adapts AppPreferences.setPersistentServerEnabled to a one-argument function that stores the
 * given Boolean.
 */
package app.alrenix.data

internal class SetPersistentServerEnabledRef(private val receiver: AppPreferences) : kotlin.Function1<kotlin.Boolean, kotlin.Unit> {
  override fun invoke(value: kotlin.Boolean): kotlin.Unit = receiver.setPersistentServerEnabled(value)
}
