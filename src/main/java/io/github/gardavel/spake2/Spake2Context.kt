/*
 * Runs one side of a SPAKE2 exchange: generateMessage blinds a fresh key pair with a
 * password-derived scalar, and processMessage strips the peer's blinding and hashes a transcript
 * into the shared key. The private key, password scalar, password hash and own message are kept
 * between the two calls. A state field enforces the order generateMessage, processMessage,
 * destroy. The role decides which fixed point blinds this side's message, which point is removed
 * from the peer's message, and the order of fields in the transcript.
 */
package io.github.gardavel.spake2

import java.security.MessageDigest
import java.security.SecureRandom

/**
 * SPAKE2 context.
 *
 * Usage:
 * ```
 * val ctx = Spake2Context(Spake2Role.ALICE, myName, theirName)
 * val msg = ctx.generateMessage(password)
 * // send msg to peer, receive peerMsg
 * val shared = ctx.processMessage(peerMsg)
 * ctx.destroy()
 * ```
 *
 * @param role ALICE or BOB
 * @param myName my identity bytes
 * @param theirName peer identity bytes
 * @param random injectable RNG; defaults to SecureRandom
 */
class Spake2Context(
    private val role: Spake2Role,
    myName: ByteArray,
    theirName: ByteArray,
    private val random: SecureRandom = SecureRandom(),
) {

    /** When true, the password scalar is not adjusted by multiples of L. */
    var disablePasswordScalarHack: Boolean = false

    /**
     * The names are copied so later changes to the caller's arrays cannot alter the transcript
     * that processMessage hashes.
     */
    private val myName = myName.copyOf()
    private val theirName = theirName.copyOf()

    /**
     * Moves only forward from INIT to MSG_GENERATED to KEY_GENERATED; destroy can jump to
     * DESTROYED from any state, after which both protocol calls fail their checks.
     */
    private enum class State { INIT, MSG_GENERATED, KEY_GENERATED, DESTROYED }
    private var state = State.INIT

    // Private state (zeroed in destroy())
    private var privateKey: ByteArray = ByteArray(32)
    private var passwordScalar: ByteArray = ByteArray(32)
    /**
     * Stays empty until generateMessage fills it.
     */
    private var passwordHash: ByteArray = ByteArray(0)
    private var myMessage: ByteArray = ByteArray(0)

    /**
     * Generate the outbound SPAKE2 message for this party.
     * Must be called exactly once, before [processMessage].
     *
     * @return the 32-byte outbound message to send to the peer
     * @throws IllegalStateException if called more than once
     */
    fun generateMessage(password: ByteArray): ByteArray {
        // check throws IllegalStateException, so a second call cannot replace the key material the
        // first message was built from.
        check(state == State.INIT) { "generateMessage can only be called once" }

        // Generate private key: rand512 → reduce mod L → multiply by 8 (cofactor clearing)
        val rand512 = ByteArray(64)
        random.nextBytes(rand512)
        privateKey = Curve25519.timesEight(Curve25519.reduce(rand512))
        rand512.fill(0)

        // public_key = privateKey * B
        val publicKey = Curve25519.multiply(Curve25519.BASE, privateKey)

        // passwordHash = SHA-512(password), also fed into the transcript hash
        passwordHash = sha512(password)

        // passwordScalar = passwordHash reduced mod L
        val passwordScalarBuf = Curve25519.reduce(passwordHash)

        // The flag is read only here, so it must be set before generateMessage to have any effect.
        if (!disablePasswordScalarHack) {
            // Add L, 2L and 4L in place, selected by the low three bits of the scalar
            var L8 = Curve25519.L.copyOf()
            for (i in 0 until 3) {
                // The mask is -1 (all bits set) when bit i of the current low byte is 1, and 0
                // otherwise. The byte is read again on each pass, so bit 1 is tested after L may
                // already have been added, and likewise for bit 2.
                val mask = -((passwordScalarBuf[0].toInt() ushr i) and 1)
                Curve25519.addIf(passwordScalarBuf, L8, mask)
                L8 = doubled(L8)
            }
        }

        // The same array is used again in processMessage to remove the peer's blinding.
        passwordScalar = passwordScalarBuf

        // blindingMultiplier = M (Alice) or N (Bob).
        val blindingMultiplier = if (role == Spake2Role.ALICE) alicePoint else bobPoint

        // myPublicKey = passwordScalar * blindingMult + privateKey * B
        val pkWithPassword = Curve25519.multiply(blindingMultiplier, passwordScalar)
        val myPublicKey = Curve25519.add(publicKey, pkWithPassword)

        myMessage = Curve25519.encode(myPublicKey)
        state = State.MSG_GENERATED
        // A copy is returned so the caller cannot change the stored message that goes into the
        // transcript.
        return myMessage.copyOf()
    }

    /**
     * Process the peer's SPAKE2 message and derive the shared key.
     *
     * @param theirMessage the 32-byte message received from the peer (= their generateMessage() output)
     * @return 64-byte SHA-512 shared key
     * @throws IllegalStateException if called before generateMessage() or called more than once
     * @throws IllegalArgumentException if theirMessage is not 32 bytes or not a valid curve point
     */
    fun processMessage(theirMessage: ByteArray): ByteArray {
        // The state check comes before the size check, so calling in the wrong order is always
        // reported as a state error.
        check(state == State.MSG_GENERATED) { "call generateMessage first, and processMessage only once" }
        require(theirMessage.size == 32) { "message must be 32 bytes" }

        // A null from decode becomes IllegalArgumentException. The state is still MSG_GENERATED,
        // so another peer message can be tried.
        val theirPublicKey = Curve25519.decode(theirMessage)
            ?: throw IllegalArgumentException("peer message is not a curve point")

        // Subtract the peer's password-blinding term
        val themPwBlindingMult = if (role == Spake2Role.ALICE) bobPoint else alicePoint
        // This uses this side's password scalar on the peer's point. The blinding cancels only if
        // both sides hashed the same password.
        val themPwBlinding = Curve25519.multiply(themPwBlindingMult, passwordScalar)

        // themPubKey = theirMessage - N/M * passwordScalar
        val themPubKey = Curve25519.add(theirPublicKey, Curve25519.negate(themPwBlinding))

        // sharedKey = privateKey * themPubKey, then encode → 32-byte compressed
        val sharedKey = Curve25519.encode(Curve25519.multiply(themPubKey, privateKey))

        // Build transcript hash, every field length-prefixed:
        // SHA-512( alice_name || bob_name || alice_message || bob_message || sharedKey || passwordHash )
        val hash = MessageDigest.getInstance("SHA-512")

        // Both roles feed Alice's name and message first, so the two transcripts match byte for
        // byte and give the same digest.
        if (role == Spake2Role.ALICE) {
            updateWithLength(hash, myName)
            updateWithLength(hash, theirName)
            updateWithLength(hash, myMessage)
            updateWithLength(hash, theirMessage)
        } else {
            updateWithLength(hash, theirName)
            updateWithLength(hash, myName)
            updateWithLength(hash, theirMessage)
            updateWithLength(hash, myMessage)
        }
        updateWithLength(hash, sharedKey)
        updateWithLength(hash, passwordHash)

        // The state changes only after every input check has passed.
        state = State.KEY_GENERATED
        return hash.digest()
    }

    /** Zero all private material. Call after key derivation is complete. */
    fun destroy() {
        privateKey.fill(0)
        passwordScalar.fill(0)
        passwordHash.fill(0)
        myMessage.fill(0)
        state = State.DESTROYED
    }

    /** Feed a length-prefixed buffer: [LEN(8 bytes LE, 64-bit)][buf]. */
    private fun updateWithLength(digest: MessageDigest, buf: ByteArray) {
        // Example: a 32-byte buffer gives the prefix 20 00 00 00 00 00 00 00, with the low byte
        // first.
        var len = buf.size.toLong()
        val lenBytes = ByteArray(8)
        for (i in 0..7) {
            lenBytes[i] = (len and 0xFF).toByte()
            len = len ushr 8
        }
        digest.update(lenBytes)
        digest.update(buf)
    }

    /**
     * Return n * 2 as 32 little-endian bytes.
     * Used for the L multiples added in the scalar password hack.
     */
    private fun doubled(n: ByteArray): ByteArray {
        val out = ByteArray(32)
        var carry = 0
        for (i in 0..31) {
            // Example: input byte 0x81 gives 0x02 with a carry of 1 into the next byte. Any carry
            // out of byte 31 is dropped.
            val v = carry or ((n[i].toInt() and 0xFF) shl 1)
            out[i] = (v and 0xFF).toByte()
            carry = v ushr 8
        }
        return out
    }

    private fun sha512(data: ByteArray): ByteArray =
        MessageDigest.getInstance("SHA-512").digest(data)

    /**
     * The points are decoded once, when the class is initialized. If decode returns null, !!
     * throws, and class initialization fails.
     */
    companion object {
        /** Alice's blinding point M. */
        private val alicePoint = Curve25519.decode(hex("5ada7e4bf6ddd9adb6626d32131c6b5c51a1e347a3478f53cfcf441b88eed12e"))!!

        /** Bob's blinding point N. */
        private val bobPoint = Curve25519.decode(hex("10e3df0ae37d8e7a99b5fe74b44672103dbddcbd06af680d71329a11693bc778"))!!

        // Each pair of hex digits becomes one byte, and values above 0x7F wrap to negative bytes.
        // Non-hex input throws NumberFormatException, and a trailing odd digit is ignored.
        private fun hex(s: String): ByteArray {
            val out = ByteArray(s.length / 2)
            for (i in out.indices) {
                out[i] = s.substring(2 * i, 2 * i + 2).toInt(16).toByte()
            }
            return out
        }
    }
}
