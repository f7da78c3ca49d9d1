/*
 * The call's proximity screen-off wake lock, as VauProximityModule holds its own: wanted turns it
 * on, unwanted releases it once nothing is near.
 */
package expo.modules.vauandroidcall

import android.content.Context
import android.os.PowerManager

object CallProximityLock {
  private var wakeLock: PowerManager.WakeLock? = null

  /** Does nothing where the device has no proximity wake lock. */
  fun setWanted(context: Context, wanted: Boolean) {
    val powerManager = context.getSystemService(Context.POWER_SERVICE) as? PowerManager ?: return
    val proximityLevel = PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK
    if (!powerManager.isWakeLockLevelSupported(proximityLevel)) return
    // Created once; without reference counting one release undoes any number of acquires.
    val wakeLock = wakeLock ?: powerManager.newWakeLock(proximityLevel, "vau:call_proximity").apply {
      setReferenceCounted(false)
    }.also { wakeLock = it }
    if (wanted) {
      if (!wakeLock.isHeld) wakeLock.acquire()
    } else {
      // Keeps the screen off until the ear moves away instead of turning it on at once.
      if (wakeLock.isHeld) wakeLock.release(PowerManager.RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY)
    }
  }
}
