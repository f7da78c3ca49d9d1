/*
 * Supplies the runtime KType of String, built through typeOf on demand.
 */
package expo.modules.vauandroidcall

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object StringKType5 : () -> KType {
  override fun invoke(): KType = typeOf<String>()
}
