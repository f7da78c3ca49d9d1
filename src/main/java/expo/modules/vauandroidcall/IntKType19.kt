/*
 * Returns the runtime KType of Int, built through typeOf on each call.
 */
package expo.modules.vauandroidcall

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object IntKType19 : () -> KType {
  override fun invoke(): KType = typeOf<Int>()
}
