/*
 * Returns the runtime KType of Int, built through typeOf when invoked.
 */
package expo.modules.vauandroidcall

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object IntKType22 : () -> KType {
  override fun invoke(): KType = typeOf<Int>()
}
