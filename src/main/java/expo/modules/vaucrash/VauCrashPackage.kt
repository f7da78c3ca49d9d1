/*
 * Registers the crash lifecycle listener with Expo so that its onCreate runs when the application
 * starts.
 */
package expo.modules.vaucrash

import android.content.Context
import expo.modules.core.interfaces.ApplicationLifecycleListener
import expo.modules.core.interfaces.Package

class VauCrashPackage : Package {
  override fun createApplicationLifecycleListeners(context: Context): List<ApplicationLifecycleListener> =
    listOf(VauCrashLifecycleListener())
}
