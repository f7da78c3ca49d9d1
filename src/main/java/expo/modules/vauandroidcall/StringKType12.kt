/*
 * Supplies the runtime KType of String through typeOf each time it is called.
 */
package expo.modules.vauandroidcall

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object StringKType12 : () -> KType {
  override fun invoke(): KType = typeOf<String>()
}
