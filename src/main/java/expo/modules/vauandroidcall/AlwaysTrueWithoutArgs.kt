/*
 * Function that ignores its argument array and always returns true.
 */
package expo.modules.vauandroidcall

class AlwaysTrueWithoutArgs : Function1<Array<Any?>, Any?> {
  override fun invoke(@Suppress("UNUSED_PARAMETER") unused: Array<Any?>): Any? = true
}
