/*
 * Adapts an Expo Promise into a callback that resolves it with the string-keyed result map it
 * receives.
 */
package expo.modules.vauandroidcall

import expo.modules.kotlin.Promise

internal class ResolvePromiseWithMap(
  private val promise: Promise,
) : Function1<Map<String, Any?>, Unit> {
  override fun invoke(resp: Map<String, Any?>) {
    promise.resolve(resp)
  }
}
