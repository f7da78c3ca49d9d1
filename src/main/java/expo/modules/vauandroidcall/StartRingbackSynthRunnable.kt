/*
 * Runnable that starts the module's synthesized ringback tone when it runs.
 */
package expo.modules.vauandroidcall

internal class StartRingbackSynthRunnable(private val module: VauAndroidCallModule) : Runnable {
  override fun run() {
    module.startRingbackSynth()
  }
}
