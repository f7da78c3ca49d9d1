/*
 * Holds the primitives that VauCryptoModule calls, all on the platform's own JCA: in-memory
 * AES-256-GCM, PBKDF2-HMAC-SHA256 over raw password bytes, P-256 ECDSA verification of raw r || s
 * signatures, the P-256 parameters and public keys shared by verification and ECDH, and the file
 * behind a plain path or a file:// URI. Bad input surfaces as VauCryptoException, except in
 * verifyRaw, which answers false.
 */
package expo.modules.vaucrypto

import android.net.Uri
import java.io.File
import java.math.BigInteger
import java.nio.ByteBuffer
import java.security.AlgorithmParameters
import java.security.GeneralSecurityException
import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPublicKeySpec
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

// The curve comes from the platform by name, so no constant of it is typed here.
internal val p256: ECParameterSpec = AlgorithmParameters.getInstance("EC").run {
    init(ECGenParameterSpec("secp256r1"))
    getParameterSpec(ECParameterSpec::class.java)
}

/** JavaScript hands either a plain path or a file:// URI (percent-encoded). */
internal fun fileOf(path: String): File =
    if (path.startsWith("file://")) File(Uri.parse(path).path) else File(path)

/** AES-256-GCM with a 128-bit tag; returns ciphertext || tag, the layout of StreamingGcm.seal. */
internal fun gcm(mode: Int, key: ByteArray, nonce: ByteArray, input: ByteArray, aad: ByteArray): ByteArray {
    // The platform would take a 16-byte key as AES-128 and any nonce length, so both are held here.
    if (key.size != 32) throw VauCryptoException("AES-GCM-256 key must be 32 bytes")
    if (nonce.size != 12) throw VauCryptoException("AES-GCM nonce must be 12 bytes")
    return try {
        Cipher.getInstance("AES/GCM/NoPadding").run {
            init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
            if (aad.isNotEmpty()) updateAAD(aad)
            doFinal(input)
        }
    } catch (e: AEADBadTagException) {
        throw VauCryptoException("AES-GCM tag does not verify")
    }
}

/**
 * PBKDF2-HMAC-SHA256 (RFC 8018) over the password's raw bytes. PBEKeySpec takes chars, so it
 * cannot carry arbitrary bytes; the blocks are built from Mac directly.
 */
internal fun pbkdf2Sha256(password: ByteArray, salt: ByteArray, iterations: Int, length: Int): ByteArray {
    val mac = Mac.getInstance("HmacSHA256")
    // SecretKeySpec refuses an empty key; HMAC zero-pads its key, so one zero byte is the same key.
    mac.init(SecretKeySpec(if (password.isEmpty()) ByteArray(1) else password, "HmacSHA256"))
    val out = ByteArray(length)
    for (off in 0 until length step 32) {
        // T_i = U_1 xor ... xor U_c, with U_1 = PRF(P, S || INT(i)) and U_j = PRF(P, U_(j-1)).
        mac.update(salt)
        var u = mac.doFinal(ByteBuffer.allocate(4).putInt(off / 32 + 1).array())
        val t = u.copyOf()
        repeat(iterations - 1) {
            u = mac.doFinal(u)
            for (i in t.indices) t[i] = (t[i].toInt() xor u[i].toInt()).toByte()
        }
        t.copyInto(out, off, 0, minOf(32, length - off))
    }
    return out
}

/** The point (x, y) on P-256 as a public key, for verification and ECDH. */
internal fun publicKey(x: ByteArray, y: ByteArray): PublicKey = try {
    KeyFactory.getInstance("EC").generatePublic(
        ECPublicKeySpec(ECPoint(BigInteger(1, x), BigInteger(1, y)), p256))
} catch (e: GeneralSecurityException) {
    throw VauCryptoException("invalid P-256 public key")
}

/** ECDSA P-256 over SHA-256; [signature] is 32-byte r followed by 32-byte s. */
internal fun verifyRaw(signature: ByteArray, message: ByteArray, x: ByteArray, y: ByteArray): Boolean = try {
    // The JCA takes DER: SEQUENCE { INTEGER r, INTEGER s }. toByteArray gives each INTEGER's
    // minimal signed form, and 70 bytes at most keep every length in one byte.
    val r = BigInteger(1, signature.copyOfRange(0, 32)).toByteArray()
    val s = BigInteger(1, signature.copyOfRange(32, 64)).toByteArray()
    val body = byteArrayOf(2, r.size.toByte()) + r + byteArrayOf(2, s.size.toByte()) + s
    Signature.getInstance("SHA256withECDSA").run {
        initVerify(publicKey(x, y))
        update(message)
        verify(byteArrayOf(0x30, body.size.toByte()) + body)
    }
} catch (e: Exception) {
    // A key off the curve or a malformed signature is simply not a valid signature.
    false
}

/** n - s for the P-256 group order n, as 32 big-endian bytes. */
internal fun negateScalar(s: ByteArray): ByteArray {
    val v = p256.order.subtract(BigInteger(1, s)).toByteArray()
    // toByteArray may add a sign byte or drop leading zeros; both are evened out to 32 bytes.
    return ByteArray(32).also { v.copyInto(it, maxOf(0, 32 - v.size), maxOf(0, v.size - 32)) }
}
