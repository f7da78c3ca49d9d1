/*
 * Shared listener with no state that starts a MediaPlayer as soon as its asynchronous preparation
 * finishes.
 */
package expo.modules.vauandroidcall

import android.media.MediaPlayer

internal object StartPlayerOnPreparedListener : MediaPlayer.OnPreparedListener {
  override fun onPrepared(mp: MediaPlayer) {
    mp.start()
  }
}
