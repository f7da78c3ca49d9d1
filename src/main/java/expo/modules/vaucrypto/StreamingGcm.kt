/*
 * Runs AES-GCM through GcmCore in CHUNK-sized pieces, both on in-memory arrays and on files
 * streamed through a ".part" staging file. The lazy verified flag runs a one-time self-test for an
 * empty AAD and a 29-byte AAD: it compares seal and open against the platform Cipher, checks that
 * a one-bit tag change is refused, and runs openFile and sealFile on temporary files. The file
 * functions share one layout: ciphertext padded to a chosen length, then a 16-byte tag, with the
 * real plaintext length held by the caller. In every path, chunks are fed to one GcmCore in order,
 * and tag() is read only after the last chunk.
 */
package expo.modules.vaucrypto

import android.util.Log
import java.io.EOFException
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * AES-GCM with bounded memory, working in fixed 1 MiB chunks.
 *
 * Built on [GcmCore] and checked against the system's own GCM before it is used.
 */
internal object StreamingGcm {

  /**
   * True once the streaming implementation has matched the system GCM, refused
   * a forged tag and passed both file round trips. False means callers fall
   * back to the system GCM.
   */
  val verified: Boolean by lazy {
    // Any exception thrown during the self-test counts as a failure and does not escape the lazy
    // initializer.
    val ok = try {
      val rng = SecureRandom()
      val key = rng.randomBytes(32)
      val aads = listOf(ByteArray(0), rng.randomBytes(29))
      aads.all { aad ->
        val nonce = rng.randomBytes(12)
        // Two full chunks plus 37 bytes, so the loops in seal and open cross chunk boundaries and
        // end on a partial chunk.
        val pt = rng.randomBytes(2 * CHUNK + 37)
        val base = Cipher.getInstance("AES/GCM/NoPadding")
        base.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
        if (aad.isNotEmpty()) base.updateAAD(aad)
        // sys is ciphertext followed by the 128-bit tag, the same layout seal returns, so the
        // whole array can be compared byte for byte.
        val sys = base.doFinal(pt)
        seal(key, nonce, pt, aad).contentEquals(sys) &&
          open(key, nonce, sys, aad).contentEquals(pt) &&
          run {
            // Flips the lowest bit of the last tag byte; this copy is also handed to fileRoundTrip
            // as the tampered file.
            val forged = sys.copyOf().also { it[it.size - 1] = (it[it.size - 1].toInt() xor 1).toByte() }
            runCatching { open(key, nonce, forged, aad) }.isFailure &&
                fileRoundTrip(key, nonce, aad, sys, forged, pt) &&
                sealFileRoundTrip(key, nonce, aad, pt)
          }
      }
    } catch (e: Throwable) {
      false
    }
    Log.i("VauCrypto", "streaming AES-GCM ${if (ok) "verified" else "MISMATCH, falling back to system GCM"}")
    ok
  }

  /** Returns ciphertext || tag. */
  fun seal(key: ByteArray, nonce: ByteArray, plaintext: ByteArray, aad: ByteArray): ByteArray {
    // Ciphertext byte i is written at the offset of plaintext byte i, and the tag fills the last
    // 16 bytes; an empty plaintext skips the loop and returns the tag alone.
    val total = plaintext.size
    val out = ByteArray(total + 16)
    val core = GcmCore(key, nonce, aad)
    var off = 0
    while (off < total) {
        // For 2 MiB + 37 bytes, len runs 1048576, 1048576, then 37.
        val len = minOf(CHUNK, total - off)
        core.encrypt(plaintext, off, len, out, off)
        off += len
    }
    core.tag().copyInto(out, total)
    return out
  }

  /** @throws AEADBadTagException when the tag does not verify. Nothing usable comes back. */
  fun open(key: ByteArray, nonce: ByteArray, ciphertextWithTag: ByteArray, aad: ByteArray): ByteArray {
    val ctLen = ciphertextWithTag.size - 16
    val out = ByteArray(ctLen)
    val core = GcmCore(key, nonce, aad)
    var off = 0
    while (off < ctLen) {
        val len = minOf(CHUNK, ctLen - off)
        core.decrypt(ciphertextWithTag, off, len, out, off)
        off += len
    }
    // The whole output is decrypted before the tag is checked; on a mismatch it is never returned.
    // MessageDigest.isEqual takes the same time wherever the bytes differ.
    if (!MessageDigest.isEqual(core.tag(), ciphertextWithTag.copyOfRange(ctLen, ctLen + 16))) {
        throw AEADBadTagException("vau-crypto: tag mismatch")
    }
    return out
  }

  /**
   * Encrypted file -> plaintext file, in chunks. Strips padding by stopping at
   * the exact plaintext length.
   *
   * Writes to "<destination>.part" and only renames onto the destination once
   * the tag checks out.
   */
  fun openFile(key: ByteArray, nonce: ByteArray, aad: ByteArray, input: File, output: File, plainLength: Long) {
    val total = input.length()
    if (total < 16) throw AEADBadTagException("vau-crypto: ciphertext is shorter than the tag")
    val ctLen = total - 16

    val tag = ByteArray(16)
    // The tag is read first from the last 16 bytes, and the stream below reads only the ctLen
    // bytes before it.
    RandomAccessFile(input, "r").use {
      it.seek(ctLen)
      it.readFully(tag)
    }

    // Clamped, not trusted: a length outside 0..ctLen keeps the whole ciphertext length.
    val restore = plainLength in 0..ctLen
    val restoreLength = if (restore) plainLength else ctLen

    // The staging file is kept in the same directory as output.
    val staging = File("${output.path}.part")
    try {
      val core = GcmCore(key, nonce, aad)
      val inBuf = ByteArray(CHUNK)
      val outBuf = ByteArray(CHUNK)
      FileInputStream(input).use { stream ->
        FileOutputStream(staging).use { out ->
          var done = 0L
          while (done < ctLen) {
            val want = minOf(CHUNK.toLong(), ctLen - done).toInt()
            var filled = 0
            // read may return fewer bytes than asked, so this loops until want bytes arrive or the
            // stream ends.
            while (filled < want) {
              val read = stream.read(inBuf, filled, want - filled)
              if (read < 0) throw EOFException("vau-crypto: ciphertext ended early")
              filled += read
            }
            // Every ciphertext byte, padding included, goes through decrypt, so the tag covers the
            // whole stored length.
            core.decrypt(inBuf, 0, want, outBuf, 0)
            // write only the part that is real plaintext, drop the padding
            val realPart = (restoreLength - done).coerceIn(0L, want.toLong()).toInt()
            if (realPart > 0) out.write(outBuf, 0, realPart)
            done += want
          }
          // Forces the staged bytes to storage before the tag check and the rename.
          out.fd.sync()
        }
      }

      // the staged plaintext is only moved into place once the tag verifies
      if (!MessageDigest.isEqual(core.tag(), tag)) {
        throw AEADBadTagException("vau-crypto: tag mismatch")
      }

      // An old destination is deleted before the rename, so a failed rename leaves neither the old
      // file nor the staged one.
      if (output.exists()) {
        output.delete()
      }
      if (!staging.renameTo(output)) {
        throw IOException("vau-crypto: cannot move decrypted file into place")
      }
    } catch (e: Throwable) {
      // Never leave a partial plaintext behind.
      staging.delete()
      // Rethrows the original error, such as AEADBadTagException, once the staging file is gone.
      throw e
    }
  }

  /**
   * Plaintext file -> encrypted file, padding to [paddedLength] with random
   * bytes. The tag lands at the very end of the output.
   *
   * Returns the plaintext length, which [openFile] needs to stop at the real
   * content instead of the padding.
   */
  fun sealFile(key: ByteArray, nonce: ByteArray, aad: ByteArray, input: File, output: File, paddedLength: Long): Long {
    val realLength = input.length()
    // Equal lengths mean no filler is added.
    if (realLength > paddedLength) throw IllegalArgumentException("vau-crypto: plaintext is longer than the padded length")

    val staging = File("${output.path}.part")
    try {
      val core = GcmCore(key, nonce, aad)
      val rng = SecureRandom()
      val inBuf = ByteArray(CHUNK)
      val outBuf = ByteArray(CHUNK)
      FileInputStream(input).use { stream ->
        FileOutputStream(staging).use { out ->
          var done = 0L
          while (done < paddedLength) {
            val want = minOf(CHUNK.toLong(), paddedLength - done).toInt()
            // With 2097189 real bytes and paddedLength 3145739, the chunks are 1048576, 1048576,
            // 1048576 and 11, with realPart 1048576, 1048576, 37 and 0.
            val realPart = (realLength - done).coerceIn(0L, want.toLong()).toInt()
            // read the real plaintext, pad the rest with random filler
            var filled = 0
            while (filled < realPart) {
              val read = stream.read(inBuf, filled, realPart - filled)
              if (read < 0) throw EOFException("vau-crypto: plaintext ended early")
              filled += read
            }
            // The filler comes from SecureRandom and is encrypted like plaintext, so the tag also
            // covers it.
            if (realPart < want) ByteArray(want - realPart).also { rng.nextBytes(it) }.copyInto(inBuf, realPart)
            core.encrypt(inBuf, 0, want, outBuf, 0)
            out.write(outBuf, 0, want)
            done += want
          }
          // tag last
          out.write(core.tag())
          out.fd.sync()
        }
      }

      if (output.exists()) {
        output.delete()
      }
      if (!staging.renameTo(output)) {
        throw IOException("vau-crypto: cannot move encrypted file into place")
      }
    } catch (e: Throwable) {
      staging.delete() // see openFile
      throw e
    }
    // This is the input size read at the start, and it is meant to be passed to openFile as
    // plainLength.
    return realLength
  }

  /**
   * Seals [pt] through [sealFile] with padding and opens the result with the
   * platform's own GCM. Also checks that a padded length shorter than the data
   * is refused and leaves no file behind.
   */
  private fun sealFileRoundTrip(key: ByteArray, nonce: ByteArray, aad: ByteArray, pt: ByteArray): Boolean {
    // Without a java.io.tmpdir property, the check reports false instead of throwing.
    val tmp = File(System.getProperty("java.io.tmpdir") ?: return false)
    val input = File.createTempFile("vau-gcm-pt", ".bin", tmp)
    val output = File(tmp, "vau-gcm-ct-${System.nanoTime()}.bin")
    return try {
      input.writeBytes(pt)
      // Three chunks plus 11 bytes exceeds the plaintext, so the last chunk is pure filler.
      val paddedLength = 3 * CHUNK + 11L
      val written = sealFile(key, nonce, aad, input, output, paddedLength)
      val sealed = output.readBytes()
      val base = Cipher.getInstance("AES/GCM/NoPadding")
      base.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
      if (aad.isNotEmpty()) base.updateAAD(aad)
      // The platform decrypts the whole padded stream; only the first pt.size bytes must match,
      // and the rest is filler.
      val opened = base.doFinal(sealed)
      output.delete()
      // A padded length one byte short must throw before any staging file exists, leaving no
      // output and no .part file.
      val refused = runCatching { sealFile(key, nonce, aad, input, output, pt.size - 1L) }.isFailure
      val cleaned = refused && !output.exists() && !File(output.path + ".part").exists()
      written == pt.size.toLong() &&
        sealed.size.toLong() == paddedLength + 16 &&
        opened.copyOf(pt.size) contentEquals pt &&
        cleaned
    } finally {
      input.delete()
      output.delete()
    }
  }

  /**
   * Opens [sealed] through [openFile] at a plaintext length short of [pt], then
   * checks that [tampered] is refused and leaves no file behind.
   */
  private fun fileRoundTrip(
    key: ByteArray,
    nonce: ByteArray,
    aad: ByteArray,
    sealed: ByteArray,
    tampered: ByteArray,
    pt: ByteArray,
  ): Boolean {
    val tmp = File(System.getProperty("java.io.tmpdir") ?: return false)
    val input = File.createTempFile("vau-gcm-in", ".bin", tmp)
    val output = File(tmp, "vau-gcm-out-${System.nanoTime()}.bin")
    return try {
      // A plaintext length short of the ciphertext, so the cut itself is tested.
      val length = pt.size - 5L
      input.writeBytes(sealed)
      openFile(key, nonce, aad, input, output, length)
      val roundTripped = output.readBytes() contentEquals pt.copyOf(length.toInt())
      output.delete()
      input.writeBytes(tampered)
      // The tampered input differs only in its final tag byte, so decryption runs to the end,
      // fails only at the tag check, and must remove the staged file.
      val verifies = runCatching { openFile(key, nonce, aad, input, output, length) }.isSuccess
      val cleaned = !output.exists() && !File(output.path + ".part").exists()
      roundTripped && !verifies && cleaned
    } finally {
      input.delete()
      output.delete()
    }
  }

  /**
   * Returns a new array of size bytes filled from this generator.
   */
  private fun SecureRandom.randomBytes(size: Int) = ByteArray(size).also { this.nextBytes(it) }
}

/*
 * Holds shared values and helpers for the streaming GCM code. be64 shifts eight bytes in, most
 * significant first, to build a Long, and putBe64 writes the bytes back in the same order.
 */

// Bytes processed per chunk by the streaming code.
internal const val CHUNK = 1 shl 20

// Reduction values for the four bits shifted out per step of a 4-bit GHASH multiply.
@JvmField
internal val LAST4 = longArrayOf(
  0x0000L, 0x1c20L, 0x3840L, 0x2460L, 0x7080L, 0x6ca0L, 0x48c0L,
  0x54e0L, 0xe100L, 0xfd20L, 0xd940L, 0xc560L, 0x9180L, 0x8da0L,
  0xa9c0L, 0xb5e0L,
)

// Big-endian 64-bit read and write.

internal fun be64(b: ByteArray, off: Int): Long {
  var v = 0L
  for (i in 0 until 8) {
    v = (v shl 8) or (b[off + i].toLong() and 0xffL)
  }
  return v
}
internal fun putBe64(v: Long, b: ByteArray, off: Int) {
  for (i in 0 until 8) {
    // i = 0 stores the top byte (shift 56), and i = 7 stores the lowest byte.
    b[off + i] = (v ushr (56 - i * 8)).toByte()
  }
}
