/*
 * Takes the pending call action from CallActionCenter and returns it as a map, or returns null
 * when none is pending.
 */
package expo.modules.vauandroidcall

class ConsumePendingCallActionWithoutArgs : Function1<Array<Any?>, Any?> {
  override fun invoke(@Suppress("UNUSED_PARAMETER") unused: Array<Any?>): Any? =
    CallActionCenter.consumePending()?.toMap()
}
