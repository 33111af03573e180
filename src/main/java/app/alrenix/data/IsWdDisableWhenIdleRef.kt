/*
 * Adapts AppPreferences.isWdDisableWhenIdle to a no-argument function returning its Boolean.
 */
package app.alrenix.data

internal class IsWdDisableWhenIdleRef(private val receiver: AppPreferences) : kotlin.Function0<kotlin.Boolean> {
  override fun invoke(): kotlin.Boolean = receiver.isWdDisableWhenIdle()
}
