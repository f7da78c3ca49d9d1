/*
 * Switches ringback to a looping file played through MediaPlayer, and falls back to the
 * synthesized tone when the player cannot be set up. The runnable first tears down any synth or
 * file player under ringbackLock. It then builds the new player outside the lock and publishes it
 * back under the lock.
 */
package expo.modules.vauandroidcall

import android.media.AudioAttributes
import android.media.MediaPlayer

internal class StartRingbackFilePlayerRunnable(
  private val module: VauAndroidCallModule,
  private val uri: String,
) : Runnable {
  override fun run() {
    // Clears both ringback sources, so the synth tone and a file never play at the same time.
    synchronized(module.ringbackLock) {
      module.ringback?.stopTone()
      module.ringback?.release()
      module.ringback = null
      module.ringbackFilePlayer?.release()
      module.ringbackFilePlayer = null
    }
    var mp: MediaPlayer? = null
    val player = MediaPlayer()
    try {
      mp = player.apply {
        setAudioAttributes(
          AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION_SIGNALLING)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build(),
        )
        isLooping = true
        setDataSource(uri)
        setOnPreparedListener(StartPlayerOnPreparedListener)
        setOnErrorListener(RingbackPlayerErrorListener(module))
        // Preparation is asynchronous: StartPlayerOnPreparedListener begins playback, and
        // RingbackPlayerErrorListener handles later failures.
        prepareAsync()
      }
    } catch (_: Exception) {
      player.release()
    }
    // mp is assigned only after every setup call inside apply succeeds, so any exception leaves it
    // null, releases the player and the synth tone is used instead.
    if (mp == null) {
      module.startRingbackSynth()
    } else {
      synchronized(module.ringbackLock) {
        module.ringbackFilePlayer = mp
      }
    }
  }
}
