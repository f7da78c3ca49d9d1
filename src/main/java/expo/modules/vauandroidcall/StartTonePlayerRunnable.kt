/*
 * Runnable that keeps a tone URI and loop flag and passes both to the module's tone player start
 * when it runs.
 */
package expo.modules.vauandroidcall

internal class StartTonePlayerRunnable(
  private val module: VauAndroidCallModule,
  private val uri: String,
  private val loop: Boolean,
) : Runnable {
  override fun run() {
    module.startTonePlayer(uri, loop)
  }
}
