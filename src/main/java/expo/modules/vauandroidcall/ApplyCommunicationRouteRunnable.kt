/*
 * Runnable that keeps an AudioManager and a route name and has the module apply that communication
 * route when it runs.
 */
package expo.modules.vauandroidcall

import android.media.AudioManager

internal class ApplyCommunicationRouteRunnable(
  private val module: VauAndroidCallModule,
  private val am: AudioManager,
  private val route: String,
) : Runnable {
  override fun run() {
    module.applyCommunicationRoute(am, route)
  }
}
