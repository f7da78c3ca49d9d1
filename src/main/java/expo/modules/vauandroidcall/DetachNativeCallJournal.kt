/*
 * Callback with no state that detaches NativeCallJournal.
 */
package expo.modules.vauandroidcall

internal object DetachNativeCallJournal : () -> Unit {
  override fun invoke() {
    NativeCallJournal.detach()
  }
}
