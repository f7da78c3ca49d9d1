/*
 * Shares ringbackLock and ringbackFilePlayer with the start and stop runnables, so its cleanup
 * does not interleave with a player swap or teardown.
 */
package expo.modules.vauandroidcall

import android.media.MediaPlayer

/** Drops the failed ringback file player and falls back to the synthesized tone. */
internal class RingbackPlayerErrorListener(private val module: VauAndroidCallModule) :
  MediaPlayer.OnErrorListener {
  override fun onError(mp: MediaPlayer, what: Int, extra: Int): Boolean {
    synchronized(module.ringbackLock) {
      // The identity check skips a player that another runnable has already replaced or released,
      // so a late error does not drop the newer player.
      if (module.ringbackFilePlayer === mp) {
        mp.release()
        module.ringbackFilePlayer = null
      }
    }
    module.startRingbackSynth()
    // Returning true marks the error as handled, so MediaPlayer does not also call a completion
    // listener.
    return true
  }
}
