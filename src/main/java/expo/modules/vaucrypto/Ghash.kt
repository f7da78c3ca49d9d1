/*
 * Computes GHASH for GCM. The constructor builds sixteen-entry tables of H times every 4-bit
 * value. absorb XORs 16-byte blocks into a 128-bit accumulator held as two longs and multiplies by
 * H after each; a block that a call leaves partial is completed by the next call's bytes. finish
 * zero-pads a partial last block, folds in the bit lengths and returns the result. The accumulator
 * persists across calls, so one instance serves one message.
 */
package expo.modules.vaucrypto

/**
 * GHASH with the 4-bit Shoup table method over big-endian 64-bit lanes.
 */
internal class Ghash(h: ByteArray) {
  // 4-bit multiplication tables derived from H
  private val lowTable = LongArray(16)
  private val highTable = LongArray(16)

  private var accumulatorHigh = 0L
  private var accumulatorLow = 0L
  // Bytes of a partial block already XORed into the accumulator, waiting for the rest of it.
  private var pending = 0

  init {
    val hHigh = be64(h, 0)
    val hLow = be64(h, 8)

    // Index 8 holds H; indices 4, 2, 1 hold H multiplied by x, x^2, x^3.
    var vHigh = hHigh
    var vLow = hLow
    lowTable[8] = vLow
    highTable[8] = vHigh
    var i = 4
    while (i > 0) {
      // When a 1 bit shifts off the low end, the reduction constant is folded into the top byte of
      // vHigh.
      val reductionXor = (vLow and 1L) * 0xE1000000L
      vLow = (vLow ushr 1) or (vHigh shl 63)
      vHigh = (vHigh ushr 1) xor (reductionXor shl 32)
      lowTable[i] = vLow
      highTable[i] = vHigh
      i = i ushr 1
    }

    // Fills the rest by linearity: j=2 gives 3, j=4 gives 5..7 and j=8 gives 9..15, so table[12]
    // is H xor H·x.
    var j = 2
    while (j <= 8) {
      val jHigh = highTable[j]
      val jLow = lowTable[j]
      for (k in 1 until j) {
        highTable[j + k] = jHigh xor highTable[k]
        lowTable[j + k] = jLow xor lowTable[k]
      }
      j += j
    }
  }

  private fun byteAt(index: Int): Int {
    // Big-endian view over the two 64-bit lanes.
    val word = if (index < 8) accumulatorHigh else accumulatorLow
    val shift = (index and 7) * 8
    return ((word ushr (56 - shift)) and 0xFF).toInt()
  }

  private fun mult() {
    // Start with the low nibble of the last byte.
    var idx = byteAt(15) and 0x0F
    var vHigh = highTable[idx]
    var vLow = lowTable[idx]

    // Process all 16 bytes from the last one: low nibble, then high nibble.
    for (i in 15 downTo 0) {
      val byteIdx = byteAt(i)

      idx = byteIdx and 0x0F
      // Byte 15's low nibble was already loaded above, so its shift is skipped; every other nibble
      // first multiplies the running value by x^4.
      if (i != 15) {
        val remainder = vLow and 0x0F
        vLow = (vLow ushr 4) or (vHigh shl 60)
        vHigh = (vHigh ushr 4) xor (LAST4[remainder.toInt()] shl 48) xor highTable[idx]
        vLow = vLow xor lowTable[idx]
      }

      idx = (byteIdx ushr 4) and 0x0F
      val remainder = vLow and 0x0F
      vLow = (vLow ushr 4) or (vHigh shl 60)
      vHigh = (vHigh ushr 4) xor (LAST4[remainder.toInt()] shl 48) xor highTable[idx]
      vLow = vLow xor lowTable[idx]
    }

    accumulatorHigh = vHigh
    accumulatorLow = vLow
  }

  fun absorb(buf: ByteArray, off: Int, len: Int) {
    var inPos = off
    val inEnd = off + len
    // A block that the previous call left partial is completed first.
    while (pending != 0 && inPos < inEnd) absorbByte(buf[inPos++])
    while (inEnd - inPos >= 16) {
      accumulatorHigh = accumulatorHigh xor be64(buf, inPos)
      accumulatorLow = accumulatorLow xor be64(buf, inPos + 8)
      mult()
      inPos += 16
    }
    // A trailing partial block waits in the accumulator for the next call's bytes.
    while (inPos < inEnd) absorbByte(buf[inPos++])
  }

  private fun absorbByte(b: Byte) {
    val bits = (b.toLong() and 0xFF) shl (56 - (pending and 7) * 8)
    if (pending < 8) accumulatorHigh = accumulatorHigh xor bits else accumulatorLow = accumulatorLow xor bits
    if (++pending == 16) {
      mult()
      pending = 0
    }
  }

  /** Finishes the hash with the length block built from [aadLen] and [textLen] bytes. */
  fun finish(aadLen: Long, textLen: Long): ByteArray {
    // A partial last block counts as zero-padded.
    if (pending != 0) mult()
    // Lengths go in as bits, so 20 bytes of AAD XOR 160 into the high lane.
    accumulatorHigh = accumulatorHigh xor (aadLen * 8)
    accumulatorLow = accumulatorLow xor (textLen * 8)
    mult()

    val result = ByteArray(16)
    putBe64(accumulatorHigh, result, 0)
    putBe64(accumulatorLow, result, 8)
    return result
  }
}
