/*
 * Feeds both the launching intent and every later intent to ShareTargetCenter, so a shortcut tap
 * is recorded whether the activity starts fresh or is reused.
 */
package expo.modules.vausharesuggestions

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import expo.modules.core.interfaces.ReactActivityLifecycleListener

class ShareTargetReactActivityLifecycleListener : ReactActivityLifecycleListener {
  override fun onCreate(activity: Activity?, savedInstanceState: Bundle?) {
    ShareTargetCenter.capture(activity?.intent)
  }

  override fun onNewIntent(intent: Intent?): Boolean {
    ShareTargetCenter.capture(intent)
    return false
  }
}
