/*
 * Supplies the runtime KType of Int through typeOf when it is called.
 */
package expo.modules.vauandroidcall

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object IntKType20 : () -> KType {
  override fun invoke(): KType = typeOf<Int>()
}
