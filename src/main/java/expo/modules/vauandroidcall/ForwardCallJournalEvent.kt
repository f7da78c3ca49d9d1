/*
 * Forwards call journal maps to JavaScript as "callJournal" events through a weakly held module,
 * and drops them once the module is gone.
 */
package expo.modules.vauandroidcall

import java.lang.ref.WeakReference

internal class ForwardCallJournalEvent(
  private val weakModule: WeakReference<VauAndroidCallModule>,
) : (Map<String, Any?>) -> Unit {
  override fun invoke(event: Map<String, Any?>) {
    weakModule.get()?.sendEvent("callJournal", event)
  }
}
