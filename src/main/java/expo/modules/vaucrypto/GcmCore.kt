/*
 * Implements AES-GCM over caller-supplied buffers. The constructor derives the hash key and the
 * tag mask, starts CTR at counter 2 and hashes the AAD. Encrypt and decrypt then stream text
 * through the CTR cipher and the shared Ghash. Finally, tag() closes the hash with the byte counts
 * and masks it. The AAD is therefore fixed at construction, and tag() must follow all text calls.
 */
package expo.modules.vaucrypto

import javax.crypto.Cipher
import javax.crypto.ShortBufferException
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

internal class GcmCore(key: ByteArray, nonce: ByteArray, aad: ByteArray) {
  private val ghash: Ghash
  private val counterCipher: Cipher
  private val encryptedJ0: ByteArray
  private val aadLen = aad.size.toLong()
  private var textLen = 0L

  init {
    val secretKey = SecretKeySpec(key, "AES")

    // H = E(K, 0^128); J0 = nonce || 0^31 || 1
    val ecb = Cipher.getInstance("AES/ECB/NoPadding")
    ecb.init(Cipher.ENCRYPT_MODE, secretKey)
    ghash = Ghash(ecb.doFinal(ByteArray(16)))
    encryptedJ0 = ecb.doFinal(nonce + byteArrayOf(0, 0, 0, 1))
    // The payload keystream starts at the counter block after J0.
    counterCipher = Cipher.getInstance("AES/CTR/NoPadding")
    counterCipher.init(
      Cipher.ENCRYPT_MODE,
      secretKey,
      IvParameterSpec(nonce + byteArrayOf(0, 0, 0, 2))
    )
    ghash.absorb(aad, 0, aad.size)
    // Zeros complete the AAD's last block, so the text starts a block of its own.
    ghash.absorb(ByteArray(16), 0, -aad.size and 15)
  }

  fun encrypt(input: ByteArray, inOff: Int, len: Int, out: ByteArray, outOff: Int) {
    xor(input, inOff, len, out, outOff)
    ghash.absorb(out, outOff, len)
  }

  fun decrypt(input: ByteArray, inOff: Int, len: Int, out: ByteArray, outOff: Int) {
    // Hashing before the XOR keeps the ciphertext intact when out and input share the same range.
    ghash.absorb(input, inOff, len)
    xor(input, inOff, len, out, outOff)
  }

  @Throws(ShortBufferException::class)
  private fun xor(input: ByteArray, inOff: Int, len: Int, out: ByteArray, outOff: Int) {
    val produced = counterCipher.update(input, inOff, len, out, outOff)
    check(produced == len) { "vau-crypto: CTR returned $produced of $len bytes" }
    textLen += len
  }

  fun tag(): ByteArray {
    val tag = ghash.finish(aadLen, textLen)
    // XORing with E(K, J0) turns the GHASH value into the tag.
    for (i in 0 until 16) tag[i] = (tag[i].toInt() xor encryptedJ0[i].toInt()).toByte()
    return tag
  }
}
