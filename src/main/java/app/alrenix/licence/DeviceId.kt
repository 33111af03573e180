/*
 * Derives a 64-character lowercase hex device identifier by hashing the Android ID inside fixed
 * text, and caches the first result for the process.
 */
package app.alrenix.licence

import android.content.Context
import android.provider.Settings
import java.security.MessageDigest

/**
 * Identifiant d'appareil : sha256("alrenix:" + ANDROID_ID + ":app.alrenix"), calculé
 * localement puis gardé en cache.
 */
object DeviceId {
    /**
     * Volatile makes the cached value visible across threads; concurrent first calls may each
     * compute and store it.
     */
    @Volatile private var cached: String? = null

    fun hash(context: Context): String = cached ?: digest(
        runCatching {
            // If reading the Android ID fails, an empty string is hashed and cached instead.
            Settings.Secure.getString(context.applicationContext.contentResolver, Settings.Secure.ANDROID_ID)
        }.getOrNull().orEmpty(),
    ).also { cached = it }

    /** Empreinte hexadécimale pour un ANDROID_ID donné */
    fun digest(androidId: String): String = sha256Hex("alrenix:$androidId:app.alrenix")

    /** 64 hex minuscules ? */
    fun isValid(device: String): Boolean =
        device.length == 64 && device.all { it in '0'..'9' || it in 'a'..'f' }

    internal fun sha256Hex(text: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(text.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
}
