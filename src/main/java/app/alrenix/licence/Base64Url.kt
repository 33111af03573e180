/*
 * Converts bytes to and from URL-safe Base64; encoding omits padding.
 */
package app.alrenix.licence

import java.util.Base64

object Base64Url {
    fun decode(value: String): ByteArray = Base64.getUrlDecoder().decode(value)
    fun encode(bytes: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
}
