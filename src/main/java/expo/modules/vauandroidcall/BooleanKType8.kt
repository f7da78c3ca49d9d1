/*
 * Returns the runtime KType of Boolean, built through typeOf on demand.
 */
package expo.modules.vauandroidcall

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object BooleanKType8 : () -> KType {
  override fun invoke(): KType = typeOf<Boolean>()
}
