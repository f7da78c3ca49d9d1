/*
 * Stand-in for Expo's Package interface: what an Expo package hands to the host.
 */
package expo.modules.core.interfaces

import android.content.Context

interface Package {
  fun createReactActivityLifecycleListeners(activityContext: Context): List<ReactActivityLifecycleListener> =
    emptyList()

  fun createApplicationLifecycleListeners(context: Context): List<ApplicationLifecycleListener> = emptyList()
}
