/*
 * Encrypts and decrypts byte blobs with an AES-256-GCM key kept in the Android Keystore under the
 * given alias. seal creates the key on first use and prepends the cipher-chosen IV to the
 * ciphertext. open splits that IV off and needs the key to exist already, so a seal under the same
 * alias must come first.
 */
package app.alrenix.licence

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * SecretBox backed by an AES-GCM key living in the Android Keystore.
 *
 * Blob layout: [12-byte GCM IV] + [ciphertext + 16-byte tag].
 */
class KeystoreSecretBox(private val alias: String) : SecretBox {

    override fun seal(plain: ByteArray): ByteArray {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // create = true generates the key on the first call; later calls reuse the stored key.
        cipher.init(Cipher.ENCRYPT_MODE, key(create = true))
        val iv = cipher.iv // Keystore generates the IV for encrypt mode
        val ciphertext = cipher.doFinal(plain)
        // Blob size is 12 + plain size + 16, e.g. 5 plain bytes give 33.
        return iv + ciphertext
    }

    override fun open(sealed: ByteArray): ByteArray {
        // At least 29 bytes are required: 12 of IV, 16 of tag and one or more of ciphertext.
        require(sealed.size > IV_BYTES + TAG_BYTES) { "sealed data too short" }
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(
            Cipher.DECRYPT_MODE,
            key(create = false),
            GCMParameterSpec(TAG_BYTES * 8, sealed.copyOfRange(0, IV_BYTES)),
        )
        // doFinal verifies the 128-bit tag and throws if the blob or key does not match.
        return cipher.doFinal(sealed.copyOfRange(IV_BYTES, sealed.size))
    }

    /** @throws IllegalStateException when create == false and no key exists */
    private fun key(create: Boolean): SecretKey {
        // load(null) must run before the store can be read.
        val store = KeyStore.getInstance(KEYSTORE).apply { load(null) }
        (store.getKey(alias, null) as? SecretKey)?.let { return it }
        check(create) { "no key to open with" }
        val gen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE)
        gen.init(
            KeyGenParameterSpec.Builder(
                alias,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build(),
        )
        return gen.generateKey()
    }

    private companion object {
        const val KEYSTORE = "AndroidKeyStore"
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        const val IV_BYTES = 12
        const val TAG_BYTES = 16
    }
}
