/*
 * Supplies the runtime KType of Int through typeOf each time it is called.
 */
package expo.modules.vauandroidcall

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object IntKTypePromise : () -> KType {
  override fun invoke(): KType = typeOf<Int>()
}
