/*
 * Returns the runtime KType of String, built through typeOf on each call.
 */
package expo.modules.vauandroidcall

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object StringKType17 : () -> KType {
  override fun invoke(): KType = typeOf<String>()
}
