/*
 * Supplies the runtime KType of Boolean through typeOf when it is called.
 */
package expo.modules.vauandroidcall

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object BooleanKType13 : () -> KType {
  override fun invoke(): KType = typeOf<Boolean>()
}
