/*
 * Callback with no state that detaches CallActionCenter.
 */
package expo.modules.vauandroidcall

internal object DetachCallActionCenter : () -> Unit {
  override fun invoke() {
    CallActionCenter.detach()
  }
}
