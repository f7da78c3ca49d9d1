/*
 * Supplies the runtime KType of Boolean through typeOf each time it is called.
 */
package expo.modules.vauandroidcall

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object BooleanKType10 : () -> KType {
  override fun invoke(): KType = typeOf<Boolean>()
}
