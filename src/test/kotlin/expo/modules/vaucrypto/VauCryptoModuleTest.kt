/*
 * Checks the crypto module's functions, called through the React host, against the JDK and
 * published vectors. It covers AES-GCM on byte arrays and on files, a separate GCM code path
 * (StreamingGcm, GcmCore) that must match the platform cipher byte for byte, PBKDF2-SHA256, P-256
 * signature checks and P-256 ECDH. Scalars and coordinates cross the bridge as fixed 32-byte
 * big-endian arrays made by b32 from JDK BigIntegers. Signatures cross as 32-byte r followed by
 * 32-byte s. Failure cases check the exception type, and the message where the test fixes one.
 */
package expo.modules.vaucrypto

import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.torrovo.chat.MainActivity
import java.io.File
import java.math.BigInteger
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.Signature
import java.security.interfaces.ECPrivateKey
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class VauCryptoModuleTest {
  private lateinit var host: ReactHost
  /**
   * 32 bytes, the AES-256 key size the module requires; the values are just 0 to 31.
   */
  private val key = ByteArray(32) { it.toByte() }
  /**
   * 12 bytes with values 40 to 51, so the nonce differs from the key bytes.
   */
  private val nonce = ByteArray(12) { (it + 40).toByte() }
  private val aad = "header".toByteArray()

  @Before
  fun start() {
    Robolectric.buildActivity(MainActivity::class.java).setup()
    host = (RuntimeEnvironment.getApplication() as ReactApplication).reactHost
  }

  private fun crypto(function: String, vararg args: Any?) = host.call("VauCryptoModule", function, *args)

  /**
   * Byte i takes bits 8*(31-i) and up, low byte last. For v = 0x0102, index 30 is 0x01 and index
   * 31 is 0x02. Shorter values are padded with leading zeros, and a 33-byte DER integer loses its
   * leading 0x00.
   */
  private fun b32(v: BigInteger) = ByteArray(32) { v.shiftRight(8 * (31 - it)).toByte() }

  /**
   * Reads two hex digits per byte; the input must have even length.
   */
  private fun hex(s: String) = ByteArray(s.length / 2) { s.substring(2 * it, 2 * it + 2).toInt(16).toByte() }

  /**
   * A fresh random key pair each call, so the tests do not depend on fixed keys.
   */
  private fun p256Pair(): KeyPair =
    KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()

  @Test
  fun aesGcmEncryptThenDecryptGivesThePlaintextBack() {
    val sealed = crypto("aesGcmEncrypt", key, nonce, "hello vau".toByteArray(), aad) as ByteArray
    // 9 plaintext bytes of "hello vau" plus a 16-byte tag.
    assertEquals(9 + 16, sealed.size)
    assertArrayEquals("hello vau".toByteArray(), crypto("aesGcmDecrypt", key, nonce, sealed, aad) as ByteArray)
  }

  @Test
  fun aesGcmRefusesChangedBytesShortCiphertextAndWrongSizes() {
    val sealed = crypto("aesGcmEncrypt", key, nonce, ByteArray(40), aad) as ByteArray
    // Flips the low bit of a ciphertext byte, so the tag check must fail.
    sealed[3] = (sealed[3].toInt() xor 1).toByte()
    assertThrows(VauCryptoException::class.java) { crypto("aesGcmDecrypt", key, nonce, sealed, aad) }
    // 15 bytes cannot even hold the 16-byte tag, and this case gets its own message.
    val short = assertThrows(VauCryptoException::class.java) { crypto("aesGcmDecrypt", key, nonce, ByteArray(15), aad) }
    assertEquals("ciphertext is shorter than the tag", short.message)
    // gcm is AES-256 with a 12-byte nonce only, though the platform would take either.
    assertThrows(VauCryptoException::class.java) { crypto("aesGcmEncrypt", ByteArray(16), nonce, ByteArray(1), aad) }
    assertThrows(VauCryptoException::class.java) { crypto("aesGcmEncrypt", key, ByteArray(16), ByteArray(1), aad) }
  }

  @Test
  fun encryptFileThenDecryptFileGivesThePaddedFileBack() {
    val dir = RuntimeEnvironment.getApplication().cacheDir
    // 3 * CHUNK + 5 bytes leaves a last chunk of only 5 bytes; the pattern (it * 31) makes any
    // misplaced chunk show up.
    val plain = File(dir, "plain.bin").apply { writeBytes(ByteArray(3 * CHUNK + 5) { (it * 31).toByte() }) }
    val sealed = File(dir, "sealed.bin")
    val opened = File(dir, "opened.bin")
    // Numbers pass as Double here, and encryptFile returns the plaintext length as a Double.
    val padded = 4.0 * CHUNK
    assertEquals(plain.length().toDouble(), crypto("encryptFile", key, nonce, aad, plain.path, "file://${sealed.path}", padded))
    // The padded length 4 * CHUNK plus 16 bytes: the padding is encrypted too, and one 16-byte tag
    // is added for the whole file.
    assertEquals(4L * CHUNK + 16, sealed.length())
    // Given the original length, decryption drops the padding, so the output equals the plaintext.
    crypto("decryptFile", key, nonce, aad, "file://${sealed.path}", opened.path, plain.length().toDouble())
    assertArrayEquals(plain.readBytes(), opened.readBytes())
  }

  @Test
  fun fileFunctionsRefuseBadArgumentsAndTamperedFiles() {
    val dir = RuntimeEnvironment.getApplication().cacheDir
    val plain = File(dir, "p.bin").apply { writeBytes(ByteArray(100)) }
    val sealed = File(dir, "s.bin")
    val opened = File(dir, "o.bin")
    // A NaN padded length is refused before any work is done.
    assertThrows(VauCryptoException::class.java) { crypto("encryptFile", key, nonce, aad, plain.path, sealed.path, Double.NaN) }
    // A 16-byte key is refused for files too.
    assertThrows(VauCryptoException::class.java) { crypto("decryptFile", ByteArray(16), nonce, aad, sealed.path, opened.path, 100) }
    // A padded length under the plaintext is refused and leaves nothing behind.
    assertThrows(IllegalArgumentException::class.java) { crypto("encryptFile", key, nonce, aad, plain.path, sealed.path, 99) }
    assertFalse(sealed.exists() || File("${sealed.path}.part").exists())
    // 128 is at least the 100-byte plaintext, so this call succeeds.
    crypto("encryptFile", key, nonce, aad, plain.path, sealed.path, 128)
    // Flips a bit in the last byte, which falls in the tag.
    sealed.writeBytes(sealed.readBytes().also { it[it.size - 1] = (it[it.size - 1].toInt() xor 1).toByte() })
    assertThrows(AEADBadTagException::class.java) { crypto("decryptFile", key, nonce, aad, sealed.path, opened.path, 100) }
    // A failed open leaves neither the output nor its .part file.
    assertFalse(opened.exists() || File("${opened.path}.part").exists())
    // 15 bytes cannot hold a tag; the file path reports this as a bad tag, not as the module's own
    // exception.
    sealed.writeBytes(ByteArray(15))
    assertThrows(AEADBadTagException::class.java) { crypto("decryptFile", key, nonce, aad, sealed.path, opened.path, 0) }
  }

  @Test
  fun streamingGcmMatchesThePlatformGcmAndRefusesAForgedTag() {
    assertTrue(StreamingGcm.verified)
    val platform = Cipher.getInstance("AES/GCM/NoPadding")
    // Sizes 0, 15 and 16 cover empty input, less than one block and exactly one block; CHUNK + 33
    // crosses a chunk boundary.
    for (size in listOf(0, 15, 16, CHUNK + 33)) {
      val pt = ByteArray(size) { (it xor 0x5a).toByte() }
      // The nonce is the size byte plus the first 11 nonce bytes, so each size uses a different
      // 12-byte nonce.
      platform.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, byteArrayOf(size.toByte()) + nonce.copyOf(11)))
      platform.updateAAD(aad)
      val sys = platform.doFinal(pt)
      val ours = StreamingGcm.seal(key, byteArrayOf(size.toByte()) + nonce.copyOf(11), pt, aad)
      assertArrayEquals(sys, ours)
      // For size 0 the output is only the tag, so this flip hits the tag itself.
      ours[0] = (ours[0].toInt() xor 0x80).toByte()
      assertThrows(AEADBadTagException::class.java) { StreamingGcm.open(key, byteArrayOf(size.toByte()) + nonce.copyOf(11), ours, aad) }
    }
    // Text streamed in pieces that end inside a block hashes as if given at once.
    val pt = ByteArray(100) { it.toByte() }
    platform.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
    platform.updateAAD(aad)
    val core = GcmCore(key, nonce, aad)
    val ct = ByteArray(pt.size)
    var off = 0
    // Piece lengths 7, 9, 30 and 54 add up to 100. They end at 7, 16, 46 and 100, so two pieces
    // end inside a 16-byte block, and off moves forward after each call.
    for (len in listOf(7, 9, 30, 54)) core.encrypt(pt, off, len, ct, off).also { off += len }
    // The platform's doFinal returns the ciphertext followed by the tag, so the two are joined for
    // comparison.
    assertArrayEquals(platform.doFinal(pt), ct + core.tag())
  }

  @Test
  fun pbkdf2Sha256GivesTheRfc7914Vector() {
    val vector = "55ac046e56e3089fec1691c22544b605f94185216dde0465e68b9d57c20dacbc" +
      "49ca9cccf179b645991664b39d77ef317c71b845b1e30bd509112041d3a19783"
    // One iteration and 64 bytes, which takes two 32-byte SHA-256 blocks.
    assertArrayEquals(hex(vector), crypto("pbkdf2Sha256", "passwd".toByteArray(), "salt".toByteArray(), 1, 64) as ByteArray)
  }

  @Test
  fun pbkdf2Sha256IteratesCutsTheLastBlockAndRefusesBadParameters() {
    // RFC 7914's second vector exercises the iteration chain; 40 bytes end inside the second block.
    val vector = "4ddcd8f60b98be21830cee5ef22701f9641a4418d04c0414aeff08876b34ab56" +
      "a1d425a1225833549adb841b51c9b3176a272bdebba1d078478f62b397f33c8d"
    // The module's 40 bytes must equal the first 40 bytes of the 64-byte vector.
    assertArrayEquals(hex(vector).copyOf(40), crypto("pbkdf2Sha256", "Password".toByteArray(), "NaCl".toByteArray(), 80000, 40) as ByteArray)
    // Zero iterations, a zero length and a length of 1025 are each refused.
    for ((iterations, length) in listOf(0 to 32, 1 to 0, 1 to 1025)) {
      assertThrows(VauCryptoException::class.java) { crypto("pbkdf2Sha256", ByteArray(1), ByteArray(1), iterations, length) }
    }
  }

  @Test
  fun verifyP256AcceptsAJdkSignatureAndItsMirrorAndRejectsAnotherMessage() {
    val pair = p256Pair()
    val point = (pair.public as ECPublicKey).w
    val der = Signature.getInstance("SHA256withECDSA").run {
      initSign(pair.private)
      update("message".toByteArray())
      sign()
    }
    // DER SEQUENCE { INTEGER r, INTEGER s } -> 32-byte r || 32-byte s
    val r = BigInteger(der.copyOfRange(4, 4 + der[3]))
    val s = BigInteger(der.copyOfRange(6 + der[3], der.size))
    // The curve order n; for any valid s, n - s is the other valid s for the same r.
    val n = (pair.public as ECPublicKey).params.order
    val x = b32(point.affineX)
    val y = b32(point.affineY)
    assertEquals(true, crypto("verifyP256", b32(r) + b32(s), "message".toByteArray(), x, y))
    // The mirrored s must verify too.
    assertEquals(true, crypto("verifyP256", b32(r) + b32(n - s), "message".toByteArray(), x, y))
    assertEquals(false, crypto("verifyP256", b32(r) + b32(s), "massage".toByteArray(), x, y))
    // ECDSA takes (r, n - s) as it is, so the mirror fallback never decides here; its scalar is checked itself.
    assertArrayEquals(b32(n - s), negateScalar(b32(s)))
  }

  @Test
  fun verifyP256AnswersFalseForMalformedInput() {
    val point = (p256Pair().public as ECPublicKey).w
    val x = b32(point.affineX)
    val y = b32(point.affineY)
    // A 63-byte signature, all-zero r and s, and a changed y coordinate each answer false rather
    // than throwing.
    assertEquals(false, crypto("verifyP256", ByteArray(63), ByteArray(0), x, y))
    assertEquals(false, crypto("verifyP256", ByteArray(64), ByteArray(0), x, y))
    assertEquals(false, crypto("verifyP256", ByteArray(64) { 1 }, ByteArray(0), x, ByteArray(32) { 1 }))
  }

  @Test
  fun ecdhP256AgreesWithTheJdksEcdh() {
    val ours = p256Pair()
    val theirs = p256Pair()
    val theirPoint = (theirs.public as ECPublicKey).w
    val jdk = KeyAgreement.getInstance("ECDH").run {
      init(theirs.private)
      doPhase(ours.public, true)
      generateSecret()
    }
    // Our private scalar with their public point, while the JDK side uses their private key and
    // our public key; ECDH gives both sides the same secret.
    val scalar = b32((ours.private as ECPrivateKey).s)
    assertArrayEquals(jdk, crypto("ecdhP256", scalar, b32(theirPoint.affineX), b32(theirPoint.affineY)) as ByteArray)
    // A 31-byte scalar is refused rather than padded.
    assertThrows(VauCryptoException::class.java) { crypto("ecdhP256", ByteArray(31), b32(theirPoint.affineX), b32(theirPoint.affineY)) }
  }
}
