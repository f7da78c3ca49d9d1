/*
 * Forwards call action events to JavaScript as "callAction" through a weakly held module, so the
 * listener does not keep the module alive, and events that arrive after it is collected are
 * dropped.
 */
package expo.modules.vauandroidcall

import java.lang.ref.WeakReference

internal class ForwardCallActionEvent(
  private val weakModule: WeakReference<VauAndroidCallModule>,
) : (CallActionEvent) -> Unit {
  override fun invoke(event: CallActionEvent) {
    weakModule.get()?.sendEvent("callAction", event.toMap())
  }
}
