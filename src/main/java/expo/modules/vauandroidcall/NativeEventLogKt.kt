@file:JvmName("NativeEventLogKt")

package expo.modules.vauandroidcall

import java.security.MessageDigest

/** tokenTag = first 8 lowercase-hex chars of SHA-256(token). */
fun tokenTag(token: String): String = MessageDigest.getInstance("SHA-256")
  .digest(token.toByteArray())
  .joinToString("") { "%02x".format(it) }
  .take(8)
