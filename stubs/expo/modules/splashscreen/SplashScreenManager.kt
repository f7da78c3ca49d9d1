/*
 * Stand-in for Expo's splash screen: there is no JavaScript to hide a splash, so registering only
 * remembers the activity it was registered on.
 */
package expo.modules.splashscreen

import android.app.Activity
import java.lang.ref.WeakReference

object SplashScreenManager {
  var registeredOn: WeakReference<Activity>? = null
    private set

  fun registerOnActivity(activity: Activity) {
    registeredOn = WeakReference(activity)
  }
}
