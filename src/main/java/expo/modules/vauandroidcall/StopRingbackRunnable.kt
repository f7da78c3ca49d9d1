/*
 * Stops and releases both ringback sources under ringbackLock and clears both fields, so the
 * module is left with no ringback.
 */
package expo.modules.vauandroidcall

internal class StopRingbackRunnable(private val module: VauAndroidCallModule) : Runnable {
  override fun run() {
    synchronized(module.ringbackLock) {
      module.ringback?.stopTone()
      module.ringback?.release()
      module.ringback = null
      module.ringbackFilePlayer?.let {
        try {
          // stop() throws IllegalStateException when the player has not reached a stoppable state,
          // for example while it is still preparing, and release still runs after that.
          it.stop()
        } catch (_: IllegalStateException) {
        }
        it.release()
      }
      module.ringbackFilePlayer = null
    }
  }
}
