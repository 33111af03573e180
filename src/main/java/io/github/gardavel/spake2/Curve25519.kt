/*
 * The edwards25519 group (RFC 8032: -x^2 + y^2 = 1 + d*x^2*y^2 over GF(2^255 - 19)) and the
 * scalar arithmetic modulo its prime order L that Spake2Context uses. Points are kept in extended
 * coordinates (X:Y:Z:T, with x = X/Z, y = Y/Z and T = XY/Z); scalars are 32-byte little-endian
 * arrays. multiply uses all 256 bits of its scalar without reducing it, so a multiple of 8 or of
 * L keeps its effect on points outside the prime-order subgroup.
 */
package io.github.gardavel.spake2

import java.math.BigInteger

object Curve25519 {
    class Point internal constructor(
        internal val x: BigInteger,
        internal val y: BigInteger,
        internal val z: BigInteger,
        internal val t: BigInteger,
    )

    private val P = BigInteger.ONE.shiftLeft(255) - BigInteger.valueOf(19)
    private val D = BigInteger.valueOf(-121665).mod(P) * BigInteger.valueOf(121666).modInverse(P) % P
    private val D2 = D.shiftLeft(1) % P
    private val SQRT_M1 = BigInteger.TWO.modPow((P - BigInteger.ONE).shiftRight(2), P)
    private val ORDER = BigInteger.ONE.shiftLeft(252) + BigInteger("27742317777372353535851937790883648493")

    /** The group order L, 32 bytes little-endian. */
    val L: ByteArray = toBytes(ORDER)

    private val IDENTITY = Point(BigInteger.ZERO, BigInteger.ONE, BigInteger.ONE, BigInteger.ZERO)

    /** The base point: y = 4/5, with the even x. */
    val BASE: Point = decode(toBytes(BigInteger.valueOf(4) * BigInteger.valueOf(5).modInverse(P) % P))!!

    /** A 64-byte little-endian number reduced modulo L, as 32 bytes. */
    fun reduce(x: ByteArray): ByteArray = toBytes(fromBytes(x).mod(ORDER))

    /** The scalar times 8, as 32 bytes (a reduced scalar times 8 still fits). */
    fun timesEight(s: ByteArray): ByteArray = toBytes(fromBytes(s).shiftLeft(3))

    /** Adds [addend] to [target] in place when [mask] is -1, leaves it when 0; the carry out of byte 31 is dropped. */
    fun addIf(target: ByteArray, addend: ByteArray, mask: Int) {
        var carry = 0
        for (i in 0 until 32) {
            val sum = (target[i].toInt() and 0xFF) + (addend[i].toInt() and 0xFF) + carry
            carry = sum ushr 8
            target[i] = ((target[i].toInt() and mask.inv()) or (sum and mask)).toByte()
        }
    }

    /** Unified addition for a = -1 (Hisil, Wong, Carter, Dawson 2008); it also doubles. */
    fun add(p: Point, q: Point): Point {
        val a = (p.y - p.x) * (q.y - q.x) % P
        val b = (p.y + p.x) * (q.y + q.x) % P
        val c = p.t * D2 % P * q.t % P
        val d = p.z.shiftLeft(1) * q.z % P
        val e = b - a
        val f = d - c
        val g = d + c
        val h = b + a
        return Point((e * f).mod(P), (g * h).mod(P), (f * g).mod(P), (e * h).mod(P))
    }

    fun negate(p: Point): Point = Point((P - p.x) % P, p.y, p.z, (P - p.t) % P)

    /** [scalar] (32 bytes little-endian, all 256 bits) times [p], by double and add from the top bit. */
    fun multiply(p: Point, scalar: ByteArray): Point {
        var r = IDENTITY
        for (i in 255 downTo 0) {
            r = add(r, r)
            if ((scalar[i / 8].toInt() ushr (i % 8)) and 1 == 1) r = add(r, p)
        }
        return r
    }

    /** y little-endian, with the low bit of x in the top bit. */
    fun encode(p: Point): ByteArray {
        val zInv = p.z.modInverse(P)
        val out = toBytes(p.y * zInv % P)
        if ((p.x * zInv % P).testBit(0)) out[31] = (out[31].toInt() or 0x80).toByte()
        return out
    }

    /** The point that [bytes] encode, or null when y is not below p or no x fits. */
    fun decode(bytes: ByteArray): Point? {
        if (bytes.size != 32) return null
        val sign = (bytes[31].toInt() ushr 7) and 1
        val y = fromBytes(bytes.copyOf().also { it[31] = (it[31].toInt() and 0x7F).toByte() })
        if (y >= P) return null
        val yy = y * y % P
        val u = (yy - BigInteger.ONE).mod(P)
        val v = (D * yy + BigInteger.ONE) % P
        // x = u v^3 (u v^7)^((p - 5) / 8), then fixed by sqrt(-1) when v x^2 = -u (RFC 8032 5.1.3).
        val v3 = v * v % P * v % P
        var x = u * v3 % P * (u * v3 % P * v3 % P * v % P).modPow((P - BigInteger.valueOf(5)).shiftRight(3), P) % P
        val vxx = v * x % P * x % P
        when (vxx) {
            u -> Unit
            (P - u) % P -> x = x * SQRT_M1 % P
            else -> return null
        }
        if (x.signum() == 0 && sign == 1) return null
        if (x.testBit(0) != (sign == 1)) x = P - x
        return Point(x, y, BigInteger.ONE, x * y % P)
    }

    private fun fromBytes(le: ByteArray): BigInteger = BigInteger(1, le.reversedArray())

    private fun toBytes(n: BigInteger): ByteArray {
        val be = n.toByteArray()
        val out = ByteArray(32)
        for (i in 0 until minOf(32, be.size)) out[i] = be[be.size - 1 - i]
        return out
    }
}
