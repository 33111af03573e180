/*
 * Names the voicemail number: a number that matches the phone's voicemail number is labelled
 * "Voicemail". Without the phone-state permission, or without a voicemail number, there is no label.
 */
package app.alrenix.utils

import android.content.Context
import android.telephony.PhoneNumberUtils
import android.telephony.TelephonyManager
import app.alrenix.R

object VoicemailLabel {
    fun labelOrNull(context: Context, phone: String): String? {
        val voicemail = runCatching { context.getSystemService(TelephonyManager::class.java)?.voiceMailNumber }.getOrNull()
        return if (!voicemail.isNullOrBlank() && PhoneNumberUtils.compare(phone, voicemail)) context.getString(R.string.voicemail_label) else null
    }
}
