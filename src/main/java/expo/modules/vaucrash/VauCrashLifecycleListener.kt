/*
 * Installs a process-wide uncaught exception handler that saves a report and then delegates to the
 * prior handler, then gathers exit records from earlier runs.
 */
package expo.modules.vaucrash

import android.app.Application
import expo.modules.core.interfaces.ApplicationLifecycleListener

/**
 * Chain the default uncaught handler for any Java/Kotlin crash. Crashes in native bridge/C++
 * startup still surface via ApplicationExitInfo.getTraceInputStream() on the next launch
 * (API 30+).
 */
internal class VauCrashLifecycleListener : ApplicationLifecycleListener {
  override fun onCreate(application: Application) {
    val previous = Thread.getDefaultUncaughtExceptionHandler()
    // The report is written before the previous handler runs, because that handler may end the
    // process.
    Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
      VauCrashStore.writeJavaCrash(application, throwable)
      previous?.uncaughtException(thread, throwable)
    }
    VauCrashStore.collectProcessExits(application)
    VauCrashStore.collectExitReasons(application)
  }
}
