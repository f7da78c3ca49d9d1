/*
 * Stand-in for Expo's activity delegate wrapper: it hands the activity's create, resume, pause,
 * destroy and new intents to every activity listener of the host's Expo packages, around the
 * wrapped React delegate.
 */
package expo.modules

import android.content.Intent
import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.ReactApplication

@Suppress("UNUSED_PARAMETER")
class ReactActivityDelegateWrapper(
  private val activity: ReactActivity,
  isNewArchitectureEnabled: Boolean,
  private val delegate: ReactActivityDelegate,
) : ReactActivityDelegate(activity, delegate.mainComponentName) {
  private val listeners by lazy {
    (activity.application as ReactApplication).reactHost.packages
      .flatMap { it.createReactActivityLifecycleListeners(activity) }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    listeners.forEach { it.onCreate(activity, savedInstanceState) }
    delegate.onCreate(savedInstanceState)
  }

  override fun onResume() {
    delegate.onResume()
    listeners.forEach { it.onResume(activity) }
  }

  override fun onPause() {
    listeners.forEach { it.onPause(activity) }
    delegate.onPause()
  }

  override fun onDestroy() {
    listeners.forEach { it.onDestroy(activity) }
    delegate.onDestroy()
  }

  override fun onNewIntent(intent: Intent?): Boolean {
    val handled = listeners.map { it.onNewIntent(intent) }.any { it }
    return delegate.onNewIntent(intent) || handled
  }
}
