/*
 * Supplies the runtime KType of ShowIncomingCallInput through typeOf when it is called.
 */
package expo.modules.vauandroidcall

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object ShowIncomingCallInputKType1 : () -> KType {
  override fun invoke(): KType = typeOf<ShowIncomingCallInput>()
}
