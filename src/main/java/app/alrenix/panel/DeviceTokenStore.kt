/*
 * Keeps one token string on disk as Base64 of the bytes returned by SecretCipher.encrypt, writing
 * a sibling .tmp file first and then renaming it over the target. read reverses that and turns
 * every failure into null, which hasToken builds on; clear removes both files and asks the cipher
 * to drop its key.
 */
package app.alrenix.panel

import android.content.Context
import android.util.Base64
import java.io.File

/**
 * Keeps the company account device token on disk, encrypted with a device-held key.
 *
 *  - The key never leaves the device. Decrypting still requires running on this phone.
 *  - Each value uses a fresh 96-bit IV; GCM gives confidentiality and integrity.
 *  - The file lives in the no-backup directory, so it is not restored onto another phone.
 */
class DeviceTokenStore(
    private val file: File,
    private val cipher: SecretCipher,
) {
    /**
     * Checks only that the file exists, so a corrupt or undecryptable file still counts here.
     */
    fun exists(): Boolean = file.isFile

    /** True only when a token can actually be read back, not merely when a file is present. */
    fun hasToken(): Boolean = read() != null

    fun save(token: String) {
        require(token.isNotBlank())
        val encrypted = cipher.encrypt(token.toByteArray(Charsets.UTF_8))
        file.parentFile?.mkdirs()
        // Writing to a separate file and renaming it keeps a half-written value out of the real
        // file.
        val tmp = File(file.parentFile, file.name + ".tmp")
        tmp.writeText(Base64.encodeToString(encrypted, Base64.NO_WRAP))
        if (!tmp.renameTo(file)) {
            // If renaming over an existing file fails, the old file is removed and the rename is
            // tried once more; a second failure throws.
            file.delete()
            if (!tmp.renameTo(file)) error("could not store the device token")
        }
    }

    fun read(): String? = runCatching {
        if (!file.isFile) return null
        val raw = Base64.decode(file.readText(), Base64.NO_WRAP)
        String(cipher.decrypt(raw), Charsets.UTF_8).ifEmpty { null }
    }.getOrNull()

    fun clear() {
        file.delete()
        File(file.parentFile, file.name + ".tmp").delete()
        // A key with nothing to protect should not linger in the keystore.
        cipher.destroyKey()
    }

    companion object {
        private const val FILE_NAME = "panel-device-token"
        private const val KEY_ALIAS = "alrenix-panel-device-token-v1"

        fun forApp(context: Context): DeviceTokenStore =
            DeviceTokenStore(
                File(context.applicationContext.noBackupFilesDir, FILE_NAME),
                KeystoreSecretCipher(KEY_ALIAS),
            )
    }
}
