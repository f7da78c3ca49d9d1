/*
 * Registers CallReactActivityLifecycleListener, built with the activity context, as the only
 * activity lifecycle listener this Expo package supplies.
 */
package expo.modules.vauandroidcall

import android.content.Context
import expo.modules.core.interfaces.Package
import expo.modules.core.interfaces.ReactActivityLifecycleListener

class VauAndroidCallPackage : Package {
  override fun createReactActivityLifecycleListeners(
    activityContext: Context
  ): List<ReactActivityLifecycleListener> {
    return listOf(CallReactActivityLifecycleListener(activityContext))
  }
}
