/*
 * Encrypts and decrypts byte arrays with an AES-GCM key held in the Android keystore under the
 * given alias. encrypt creates the key on first use and puts the provider-chosen 12-byte IV in
 * front of the ciphertext and its 16-byte tag. decrypt splits that layout back apart and never
 * creates a key. destroyKey deletes the alias, after which earlier output can no longer be
 * decrypted.
 */
package app.alrenix.panel

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

class KeystoreSecretCipher(private val alias: String) : SecretCipher {

    override fun encrypt(plain: ByteArray): ByteArray {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, key(create = true))
        val iv = cipher.iv
        // For a 5-byte input the result is 12 + 5 + 16 = 33 bytes.
        return iv + cipher.doFinal(plain)
    }

    override fun decrypt(packed: ByteArray): ByteArray {
        // Input of 28 bytes or fewer is rejected, so at least one plaintext byte must be present.
        require(packed.size > IV_BYTES + TAG_BYTES)
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(
            Cipher.DECRYPT_MODE,
            key(create = false),
            GCMParameterSpec(TAG_BYTES * 8, packed.copyOfRange(0, IV_BYTES)),
        )
        return cipher.doFinal(packed.copyOfRange(IV_BYTES, packed.size))
    }

    override fun destroyKey() {
        runCatching {
            val store = KeyStore.getInstance(KEYSTORE).apply { load(null) }
            store.deleteEntry(alias)
        }
    }

    private fun key(create: Boolean = true): SecretKey {
        val store = KeyStore.getInstance(KEYSTORE).apply { load(null) }
        (store.getKey(alias, null) as? SecretKey)?.let { return it }
        // Decryption passes create = false, so a missing key throws here instead of generating a
        // new key.
        check(create) { "no key to decrypt with" }
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE)
        generator.init(
            KeyGenParameterSpec.Builder(
                alias,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build(),
        )
        return generator.generateKey()
    }

    private companion object {
        const val KEYSTORE = "AndroidKeyStore"
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        const val IV_BYTES = 12
        const val TAG_BYTES = 16
    }
}
