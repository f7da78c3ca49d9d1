/*
 * Reports whether a call is live: it returns true while the incoming call UI is showing or the
 * call foreground service is active, and it ignores its arguments.
 */
package expo.modules.vauandroidcall

class IsCallActiveWithoutArgs : Function1<Array<Any?>, Any?> {
  override fun invoke(@Suppress("UNUSED_PARAMETER") unused: Array<Any?>): Any? =
    IncomingCallService.isShowing() || CallForegroundService.isActive()
}
