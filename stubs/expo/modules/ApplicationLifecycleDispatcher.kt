/*
 * Stand-in for Expo's application lifecycle dispatcher: it hands the application to the
 * application listeners of the app's Expo packages (expo.modules.ExpoModulesPackageList).
 */
package expo.modules

import android.app.Application
import android.content.res.Configuration
import expo.modules.core.interfaces.ApplicationLifecycleListener

object ApplicationLifecycleDispatcher {
  private var listeners: List<ApplicationLifecycleListener> = emptyList()

  fun onApplicationCreate(application: Application) {
    listeners = ExpoModulesPackageList.packages.flatMap { it.createApplicationLifecycleListeners(application) }
    listeners.forEach { it.onCreate(application) }
  }

  @Suppress("UNUSED_PARAMETER")
  fun onConfigurationChanged(application: Application, newConfig: Configuration) {
    listeners.forEach { it.onConfigurationChanged(newConfig) }
  }
}
