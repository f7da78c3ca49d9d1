/*
 * Runnable that releases the module's tone player when it runs.
 */
package expo.modules.vauandroidcall

internal class ReleaseTonePlayerRunnable(private val module: VauAndroidCallModule) : Runnable {
  override fun run() {
    module.releaseTonePlayer()
  }
}
