/*
 * Runnable that shows the call window over the lock screen on the module's current activity, and
 * does nothing when there is no activity.
 */
package expo.modules.vauandroidcall

internal class ShowOverLockRunnable(private val module: VauAndroidCallModule) : Runnable {
  override fun run() {
    val act = module.appContext.currentActivity
    if (act != null) CallWindow.showOverLock(act)
  }
}
