/*
 * Lets the call's activity show over the lock screen and turn the screen on, as
 * IncomingCallActivity does for itself, and undoes that on the same activity. The activity is
 * held weakly, so a finished one is not kept alive by the call.
 */
package expo.modules.vauandroidcall

import android.app.Activity
import android.os.Build
import android.view.WindowManager
import java.lang.ref.WeakReference

object CallWindow {
  @Volatile private var applied: WeakReference<Activity>? = null

  /** Runs on the main thread (ShowOverLockRunnable). */
  fun showOverLock(activity: Activity) {
    applied = WeakReference(activity)
    overLock(activity, true)
  }

  /**
   * Undoes showOverLock on the activity it was applied to, on that activity's UI thread (JS calls
   * this from its own thread). [moveToBack] is the abandoned native answer: no call is left for
   * the window to show, so its task also goes behind.
   */
  fun clear(moveToBack: Boolean = false) {
    val activity = applied?.get() ?: return
    applied = null
    activity.runOnUiThread {
      overLock(activity, false)
      if (moveToBack) activity.moveTaskToBack(true)
    }
  }

  private fun overLock(activity: Activity, on: Boolean) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
      activity.setShowWhenLocked(on)
      activity.setTurnScreenOn(on)
    } else {
      @Suppress("DEPRECATION")
      activity.window.setFlags(
        if (on) WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON else 0,
        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
      )
    }
    activity.window.setFlags(
      if (on) WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON else 0,
      WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
    )
  }
}
