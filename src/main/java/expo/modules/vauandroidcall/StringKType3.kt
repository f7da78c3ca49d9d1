/*
 * Returns the runtime KType of String, built through typeOf when invoked.
 */
package expo.modules.vauandroidcall

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object StringKType3 : () -> KType {
  override fun invoke(): KType = typeOf<String>()
}
