/*
 * Supplies the runtime KType of Int, built through typeOf on demand.
 */
package expo.modules.vauandroidcall

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object IntKType6 : () -> KType {
  override fun invoke(): KType = typeOf<Int>()
}
