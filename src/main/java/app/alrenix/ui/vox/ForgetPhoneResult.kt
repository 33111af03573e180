/*
 * Compose effect cleanup that calls PhoneSetup.forgetResult when the effect is disposed.
 */
package app.alrenix.ui.vox

import androidx.compose.runtime.DisposableEffectResult

import app.alrenix.setup.PhoneSetup

class ForgetPhoneResult : DisposableEffectResult {
    override fun dispose() = PhoneSetup.forgetResult()
}
