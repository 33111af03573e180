/*
 * Checks the Curve25519 point arithmetic against RFC 8032's first test vector and against
 * BouncyCastle's Ed25519 keys and signatures. It then checks the scalar helpers and the SPAKE2
 * exchange built on them. expand turns a 32-byte seed into the clamped scalar Ed25519 uses, so
 * multiply can be compared with BouncyCastle's public keys. Points are compared only through
 * encode.
 */
package app.alrenix.adb

import io.github.gardavel.spake2.Curve25519
import io.github.gardavel.spake2.Spake2Context
import io.github.gardavel.spake2.Spake2Role
import java.security.MessageDigest
import java.security.SecureRandom
import org.bouncycastle.math.ec.rfc8032.Ed25519
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class Spake2Test {
    /**
     * Reads two hex characters per byte; with an odd length the last character is dropped.
     */
    private fun hex(s: String) = ByteArray(s.length / 2) { s.substring(2 * it, 2 * it + 2).toInt(16).toByte() }
    private fun sha512(vararg parts: ByteArray) = MessageDigest.getInstance("SHA-512").run { parts.forEach(::update); digest() }

    /** RFC 8032's secret-key expansion: the first half of SHA-512, clamped. */
    private fun expand(secret: ByteArray) = sha512(secret).copyOf(32).also {
        // Masking with 248 clears the low three bits, so the scalar is a multiple of 8. In the top
        // byte, and 127 runs before or 64, which clears bit 255 and sets bit 254.
        it[0] = (it[0].toInt() and 248).toByte()
        it[31] = (it[31].toInt() and 127 or 64).toByte()
    }

    /**
     * Encoding of the neutral point: y = 1 in little-endian with the sign bit clear.
     */
    private val identity = ByteArray(32).also { it[0] = 1 }

    @Test
    fun curveAgreesWithRfc8032AndBouncyCastle() {
        // RFC 8032, 7.1, test 1.
        val secret = hex("9d68b2611d09c6f951f6cec145ff2f35cd9047342d34e1508eb9f3485dc22c1f")
        assertArrayEquals(
            hex("d75a980182b10ab7d54bfed3c964073a0ee172f3daa62325af021a68f707511a"),
            Curve25519.encode(Curve25519.multiply(Curve25519.BASE, expand(secret))),
        )
        // A BouncyCastle Ed25519 signature checks out with this arithmetic: S*B = R + k*A.
        val random = SecureRandom()
        repeat(3) {
            val sk = ByteArray(32).also(random::nextBytes)
            val pk = ByteArray(32).also { Ed25519.generatePublicKey(sk, 0, it, 0) }
            assertArrayEquals(pk, Curve25519.encode(Curve25519.multiply(Curve25519.BASE, expand(sk))))
            val message = ByteArray(40).also(random::nextBytes)
            val signature = ByteArray(64).also { Ed25519.sign(sk, 0, message, 0, message.size, it, 0) }
            val r = signature.copyOf(32)
            // k is SHA-512 over R, A and the message, reduced mod L, as Ed25519 verification
            // computes it.
            val k = Curve25519.reduce(sha512(r, pk, message))
            val right = Curve25519.add(Curve25519.decode(r)!!, Curve25519.multiply(Curve25519.decode(pk)!!, k))
            // The signature's second 32 bytes are S, used directly as the scalar on the base
            // point.
            assertArrayEquals(Curve25519.encode(right), Curve25519.encode(Curve25519.multiply(Curve25519.BASE, signature.copyOfRange(32, 64))))
            // A point added to its negation must encode as the identity, which checks negate and
            // add together.
            assertArrayEquals(identity, Curve25519.encode(Curve25519.add(right, Curve25519.negate(right))))
        }
        // L*B is the identity, L reduces to 0, y >= p is no point.
        assertArrayEquals(identity, Curve25519.encode(Curve25519.multiply(Curve25519.BASE, Curve25519.L)))
        // L zero-extended to 64 bytes has the shape reduce takes from a SHA-512 digest, and it
        // must reduce to all zeros.
        assertArrayEquals(ByteArray(32), Curve25519.reduce(Curve25519.L.copyOf(64)))
        // All 0xFF bytes with the top byte at 0x7F make y = 2^255 - 1, which lies above the field
        // prime 2^255 - 19, so decode must return null.
        assertNull(Curve25519.decode(ByteArray(32) { -1 }.also { it[31] = 0x7F }))
    }

    @Test
    fun scalarHelpers() {
        // s is 0x81 + 0x100 = 385; times eight is 3080 = 0x0C08, hence the low bytes 8 and 0x0C.
        val s = ByteArray(32).also { it[0] = 0x81.toByte(); it[1] = 1 }
        assertArrayEquals(ByteArray(32).also { it[0] = 8; it[1] = 0x0C }, Curve25519.timesEight(s))
        val target = ByteArray(32).also { it[0] = 0xFF.toByte() }
        // With 0 addIf must leave target unchanged; with -1 it adds s: 255 + 385 = 640 = 0x280,
        // giving bytes 0x80 and 2.
        Curve25519.addIf(target, s, 0)
        assertEquals(0xFF.toByte(), target[0])
        Curve25519.addIf(target, s, -1)
        assertArrayEquals(ByteArray(32).also { it[0] = 0x80.toByte(); it[1] = 2 }, target)
    }

    @Test
    fun spake2AgreesOnlyOnTheSamePassword() {
        fun run(alicePassword: String, bobPassword: String): Pair<ByteArray, ByteArray> {
            // Each side passes its own name first and its peer's second, so the two contexts
            // mirror each other.
            val alice = Spake2Context(Spake2Role.ALICE, "client".toByteArray(), "server".toByteArray())
            val bob = Spake2Context(Spake2Role.BOB, "server".toByteArray(), "client".toByteArray())
            val a = alice.generateMessage(alicePassword.toByteArray())
            val b = bob.generateMessage(bobPassword.toByteArray())
            return alice.processMessage(b) to bob.processMessage(a)
        }
        val (a, b) = run("123456", "123456")
        assertEquals(64, a.size)
        assertArrayEquals(a, b)
        val (c, d) = run("123456", "654321")
        assertFalse(c.contentEquals(d))

        val ctx = Spake2Context(Spake2Role.ALICE, ByteArray(0), ByteArray(0))
        // processMessage before generateMessage is a state error. After it, a peer message that
        // does not decode as a point is an argument error.
        assertThrows(IllegalStateException::class.java) { ctx.processMessage(ByteArray(32)) }
        ctx.generateMessage("1".toByteArray())
        assertThrows(IllegalArgumentException::class.java) { ctx.processMessage(ByteArray(32) { -1 }.also { it[31] = 0x7F }) }
    }
}
