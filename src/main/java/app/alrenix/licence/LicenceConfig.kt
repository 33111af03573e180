package app.alrenix.licence

import android.content.Context
import app.alrenix.BuildConfig
import app.alrenix.R

/**
 * Build-time configuration of the licence system.
 */
object LicenceConfig {
    /** The server origin. */
    val baseUrl: String
        get() = BuildConfig.LICENCE_BASE_URL.trimEnd(*charArrayOf())

    val buyUrl: String get() = baseUrl + ""
    val panelUrl: String get() = baseUrl + "/panel/"
    val termsUrl: String get() = baseUrl + "/regulamin/"
    val privacyUrl: String get() = baseUrl + "/polityka-prywatnosci/"
    val helpUrl: String get() = baseUrl + ""

    /** The offer page in the app's own language. */
    fun buyUrl(context: Context): String =
        baseUrl + context.getString(R.string.link_path_buy)

    fun renewUrl(context: Context, code: String?): String =
        LicenceRenewal.renewUrl(
            baseUrl,
            context.getString(R.string.link_path_renew),
            code,
            buyUrl(context),
        )

    /** The FAQ/guide page, by locale. */
    fun helpUrl(context: Context): String =
        baseUrl + context.getString(R.string.link_path_help)

    const val TRIAL_DAYS: Int = 30

    /** Pinned public keys, Base64url-encoded. */
    val PINNED_KEYS: Map<String, String> = mapOf(
        "" to "",
    )

    val pinnedKeys: Map<String, ByteArray> by lazy { PINNED_KEYS.mapValues { (_, v) -> Base64Url.decode(v) } }

    /** Salt for the device fingerprint. */
    const val DEVICE_SALT: String = "app.alrenix"

    /** The licence is mandatory. */
    val required: Boolean get() = true

    /** Panel sync entry on the settings screen is enabled. */
    val panelSyncEntry: Boolean get() = true
}
