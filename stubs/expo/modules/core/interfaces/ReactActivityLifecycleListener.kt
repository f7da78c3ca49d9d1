/*
 * Stand-in for Expo's activity lifecycle listener interface.
 */
package expo.modules.core.interfaces

import android.app.Activity
import android.content.Intent
import android.os.Bundle

/**
 * Every callback is a no-op by default.
 */
interface ReactActivityLifecycleListener {
  fun onCreate(activity: Activity?, savedInstanceState: Bundle?) {}

  fun onResume(activity: Activity?) {}

  fun onPause(activity: Activity?) {}

  fun onDestroy(activity: Activity?) {}

  fun onNewIntent(intent: Intent?): Boolean = false
}
