/*
 * Sets out how secrets are encrypted before being saved and decrypted when read back. decrypt
 * lists its checked exceptions with @Throws, so Java callers must handle key store, key, algorithm
 * and padding failures. destroyKey does nothing unless an implementation overrides it.
 */
package app.alrenix.panel

import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.UnrecoverableKeyException
import java.security.cert.CertificateException
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException

/** Encrypts and decrypts secrets before they are persisted. */
interface SecretCipher {
    /** Encrypt [plain] into an opaque blob. */
    fun encrypt(plain: ByteArray): ByteArray

    /** Decrypt a blob previously produced by [encrypt]. */
    @Throws(
        IOException::class,
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        NoSuchProviderException::class,
        UnrecoverableKeyException::class,
        CertificateException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class,
    )
    /**
     * Input must be a blob that encrypt produced. Failures with the key store, key or cipher come
     * back as the listed exceptions.
     */
    fun decrypt(packed: ByteArray): ByteArray

    /** Destroys the key. No-op by default. */
    fun destroyKey() {}
}
