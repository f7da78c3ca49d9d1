/*
 * Registers an Expo module whose functions check key, nonce and length arguments coming from
 * JavaScript before passing them to the helpers StreamingGcm, gcm, verifyRaw, negateScalar,
 * publicKey and pbkdf2Sha256. The file functions run asynchronously and refuse to start unless
 * StreamingGcm.verified is set. Bad input surfaces as VauCryptoException, except in signature
 * verification, which answers false.
 */
package expo.modules.vaucrypto

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.math.BigInteger
import java.security.KeyFactory
import java.security.spec.ECPrivateKeySpec
import javax.crypto.Cipher
import javax.crypto.KeyAgreement

/**
 * Exposes AES-GCM (in memory and streamed over files), PBKDF2-SHA256,
 * P-256 ECDSA verification and P-256 ECDH to JavaScript.
 */
class VauCryptoModule : Module() {
    override fun definition() = ModuleDefinition {
    // JavaScript looks the module up by this exact name, so renaming it breaks every caller.
    Name("VauCryptoModule")

    // Streams a file through AES-GCM decryption into another file; only used
    // once StreamingGcm has verified itself on this device.
    AsyncFunction("decryptFile") { key: ByteArray, nonce: ByteArray, aad: ByteArray,
                            inputPath: String, outputPath: String, paddedLength: Double ->
        if (key.size != 32) throw VauCryptoException("AES-GCM-256 key must be 32 bytes")
        if (nonce.size != 12) throw VauCryptoException("AES-GCM nonce must be 12 bytes")
        // Argument checks come before the device check, so a bad key or nonce is reported even
        // where streaming is unavailable.
        if (!StreamingGcm.verified) throw VauCryptoException("streaming AES-GCM is unavailable on this device")
        StreamingGcm.openFile(key, nonce, aad, fileOf(inputPath), fileOf(outputPath), paddedLength.toLong())
    }

    AsyncFunction("encryptFile") { key: ByteArray, nonce: ByteArray, aad: ByteArray,
                            inputPath: String, outputPath: String, paddedLength: Double ->
        if (key.size != 32) throw VauCryptoException("AES-GCM-256 key must be 32 bytes")
        if (nonce.size != 12) throw VauCryptoException("AES-GCM nonce must be 12 bytes")
        // The NaN test is needed because every comparison with NaN is false: NaN < 0.0 would pass,
        // and NaN.toLong() then yields 0.
        if (paddedLength.isNaN() || paddedLength < 0.0) throw VauCryptoException("invalid padded length")
        if (!StreamingGcm.verified) throw VauCryptoException("streaming AES-GCM is unavailable on this device")
        // The Long returned by sealFile is turned into a Double because JavaScript numbers are
        // doubles.
        StreamingGcm.sealFile(key, nonce, aad, fileOf(inputPath), fileOf(outputPath), paddedLength.toLong()).toDouble()
    }

    AsyncFunction("pbkdf2Sha256") { password: ByteArray, salt: ByteArray, iterations: Int, length: Int ->
        // Iteration count and output length must be positive; the output is
        // capped at 1024 bytes.
        if (iterations <= 0 || length <= 0 || length > 1024) throw VauCryptoException("invalid PBKDF2 parameters")
        pbkdf2Sha256(password, salt, iterations, length)
    }

    // --- signatures -----------------------------------------------------------

    // A signature (r, s) and its mirror (r, n - s) are both valid for the same
    // key and message, so the mirrored form is tried when the original fails.
    Function("verifyP256") { signature: ByteArray, message: ByteArray,
                             x: ByteArray, y: ByteArray ->
        when {
            // Wrong sizes give false rather than throwing; the signature must be a 32-byte r
            // followed by a 32-byte s, and x and y are 32-byte coordinates.
            signature.size != 64 || x.size != 32 || y.size != 32 -> false
            // The mirrored signature is built and checked only when the signature as given fails,
            // so a valid one costs a single verification.
            verifyRaw(signature, message, x, y) -> true
            else -> verifyRaw(
                signature.copyOfRange(0, 32) + negateScalar(signature.copyOfRange(32, 64)),
                message, x, y)
        }
    }

    // --- AES-GCM --------------------------------------------------------------

    Function("aesGcmEncrypt") { key: ByteArray, nonce: ByteArray, plaintext: ByteArray, aad: ByteArray ->
        gcm(Cipher.ENCRYPT_MODE, key, nonce, plaintext, aad)
    }

    Function("aesGcmDecrypt") { key: ByteArray, nonce: ByteArray, ciphertext: ByteArray, aad: ByteArray ->
        // Input too short to hold the 16-byte tag is reported by name
        // instead of surfacing as a tag failure.
        if (ciphertext.size < 16) throw VauCryptoException("ciphertext is shorter than the tag")
        gcm(Cipher.DECRYPT_MODE, key, nonce, ciphertext, aad)
    }

    // --- P-256 ----------------------------------------------------------------

    Function("ecdhP256") { scalar: ByteArray, x: ByteArray, y: ByteArray ->
        // The private scalar is taken as 32 raw big-endian bytes.
        if (scalar.size != 32) throw VauCryptoException("P-256 scalar must be 32 bytes")
        // BigInteger(1, scalar) reads the bytes as positive, so a scalar whose first byte is 0xFF
        // does not become negative.
        val privateKey = KeyFactory.getInstance("EC").generatePrivate(
                ECPrivateKeySpec(BigInteger(1, scalar), p256))
        KeyAgreement.getInstance("ECDH").run {
            init(privateKey)
            // ECDH between two parties has one phase, so lastPhase is true; generateSecret then
            // returns the shared x-coordinate, 32 bytes for P-256.
            doPhase(publicKey(x, y), true)
            generateSecret()
        }
    }
    }
}
