/*
 * Supplies the runtime KType of String through typeOf when it is called.
 */
package expo.modules.vauandroidcall

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object StringKType15 : () -> KType {
  override fun invoke(): KType = typeOf<String>()
}
