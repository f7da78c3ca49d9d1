/*
 * Holds shared values and helpers for the streaming GCM code. be64 shifts eight bytes in, most
 * significant first, to build a Long, and putBe64 writes the bytes back in the same order.
 */
@file:JvmName("StreamingGcmKt")

package expo.modules.vaucrypto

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
