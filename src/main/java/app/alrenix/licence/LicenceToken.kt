/*
 * Checks a compact JWS licence token offline and turns its payload into TokenClaims. verify trims
 * the token and turns any thrown exception into an Invalid result, so a bad Base64 part, broken
 * JSON or a non-numeric timestamp all end as "malformed". verifyOrThrow runs its checks in a fixed
 * order: shape, algorithm, key choice and signature first, then issuer, audience, type, device and
 * timestamps. The payload is parsed only after the signature holds. The object keeps no state, and
 * the key map and expected device come from the caller on every call.
 */
package app.alrenix.licence

import java.time.Instant
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.json.JSONArray
import org.json.JSONObject

/**
 * Offline verification of a licence token before it is stored.
 *
 * It verifies the Ed25519 signature, the issuer, the audience, the token type and the device
 * binding, then reads the claims raw from the payload. Expiry is not checked here: this verifier
 * never reads the clock.
 *
 * The signing keys are passed in rather than fetched.
 */
object LicenceToken {

    private const val AUDIENCE = "app.alrenix"

    /** The one entitlement that allows recording. */
    private const val RECORDING_ENTRY = "tlumacz"

    sealed interface Result {
        data class Valid(val claims: TokenClaims) : Result
        data class Invalid(val reason: String) : Result
    }

    fun verify(
        token: String,
        keys: Map<String, ByteArray>,
        expectedDevice: String,
    ): Result = try {
        // Trimming drops whitespace around a pasted token; a trailing newline would otherwise stay
        // in the signature part and fail its decode.
        verifyOrThrow(token.trim(), keys, expectedDevice)
    } catch (e: Exception) {
        Result.Invalid("malformed: ${e.javaClass.simpleName}")
    }

    private fun verifyOrThrow(
        token: String,
        keys: Map<String, ByteArray>,
        expectedDevice: String,
    ): Result {
        val parts = token.split('.')
        // "a.b" has two parts and "a.b." has an empty third one, so both are rejected before any
        // decoding.
        if (parts.size != 3 || parts.any { it.isEmpty() }) {
            return Result.Invalid("not a compact JWS")
        }
        val header = JSONObject(String(Base64Url.decode(parts[0]), Charsets.UTF_8))
        if (header.optString("alg") != "EdDSA") {
            return Result.Invalid("alg is not EdDSA")
        }

        // Select the key by kid; when the header names none, try every known key.
        val kid = header.optString("kid").takeIf { it.isNotEmpty() }
        // A kid that names no known key gives an empty list and "unknown key"; it does not fall
        // back to trying every key.
        val candidates = if (kid != null) {
            listOfNotNull(keys[kid])
        } else {
            keys.values.toList()
        }
        if (candidates.isEmpty()) return Result.Invalid("unknown key")

        val signature = Base64Url.decode(parts[2])
        // Ed25519 signatures are always 64 bytes, so any other length cannot verify.
        if (signature.size != 64) return Result.Invalid("bad signature length")
        // The signed bytes are the Base64 text exactly as received, not re-encoded JSON, so the
        // header and payload must not be normalised before this point.
        val signingInput = "${parts[0]}.${parts[1]}".toByteArray(Charsets.US_ASCII)
        val signedByKnownKey = candidates.any { ed25519Verify(it, signingInput, signature) }
        if (!signedByKnownKey) return Result.Invalid("bad signature")

        // The payload is decoded only after the signature check, so unsigned claims are never
        // read.
        val claims = JSONObject(String(Base64Url.decode(parts[1]), Charsets.UTF_8))
        if (claims.optString("iss") != "alrenix") return Result.Invalid("wrong issuer")
        if (!audienceMatches(claims.opt("aud"))) return Result.Invalid("wrong audience")

        val type = claims.optString("typ")
        if (type != "trial" && type != "licence") return Result.Invalid("unknown token type")

        // A token bound to another device is rejected even when its signature verifies.
        val device = claims.optString("dev")
        if (device.isEmpty() || device != expectedDevice) {
            return Result.Invalid("token is for another phone")
        }

        // has() only checks presence; a non-numeric value makes getLong below throw, and verify
        // reports that as malformed.
        if (!claims.has("iat") || !claims.has("exp")) return Result.Invalid("no iat or exp")

        // A token without "ent" gets an empty object, so recording comes out null.
        val entitlements = claims.optJSONObject("ent") ?: JSONObject()
        return Result.Valid(
            TokenClaims(
                type = type,
                device = device,
                subject = stringOrNull(claims, "sub"),
                codeId = stringOrNull(claims, "cid"),
                recording = entitlement(entitlements, RECORDING_ENTRY),
                graceDays = claims.optInt("grace", 0).coerceIn(0, 365),
                tester = claims.optBoolean("tester", false),
                lifetime = claims.optBoolean("lifetime", false),
                issuedAtMs = claims.getLong("iat") * 1000L,
                expiresAtMs = claims.getLong("exp") * 1000L,
                keyId = kid,
            ),
        )
    }

    private fun ed25519Verify(key: ByteArray, message: ByteArray, signature: ByteArray): Boolean {
        // Any exception while verifying counts as a signature that does not verify.
        return runCatching {
            // runCatching is inline, so this return leaves ed25519Verify directly with false for a
            // key that is not 32 bytes.
            if (key.size != 32) return false
            val verifier = Ed25519Signer()
            verifier.init(false, Ed25519PublicKeyParameters(key, 0))
            verifier.update(message, 0, message.size)
            verifier.verifySignature(signature)
        }.getOrDefault(false)
    }

    /**
     * aud may be a single string or an array of strings; a number, an object or a missing aud
     * never matches.
     */
    private fun audienceMatches(aud: Any?): Boolean = when (aud) {
        is String -> aud == AUDIENCE
        is JSONArray -> (0 until aud.length()).any { aud.optString(it) == AUDIENCE }
        else -> false
    }

    /** A present-but-unparseable `until` is treated as no entitlement at all, which fails closed. */
    private fun entitlement(entitlements: JSONObject, name: String): Entitlement? {
        val granted = entitlements.optJSONObject(name) ?: return null
        // An absent or JSON-null until still grants the entitlement, with untilMs left null.
        if (!granted.has("until") || granted.isNull("until")) return Entitlement(untilMs = null)
        return runCatching { Instant.parse(granted.getString("until")).toEpochMilli() }
            .getOrNull()
            ?.let { Entitlement(untilMs = it) }
    }

    private fun stringOrNull(claims: JSONObject, name: String): String? =
        if (claims.has(name) && !claims.isNull(name)) {
            // An empty string is treated like an absent claim and also gives null.
            claims.optString(name).takeIf { it.isNotEmpty() }
        } else {
            null
        }
}
