/*
 * Exposes two async JavaScript functions that drain stored crash reports and pending process
 * exits; each returns an empty list when no React context exists, and each call deletes what it
 * returns.
 */
package expo.modules.vaucrash

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class VauCrashModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("VauCrashModule")

    AsyncFunction("consumeCrashReports") {
      // Each report becomes a plain map so it can cross to JavaScript.
      VauCrashStore.consumeAll(appContext.reactContext ?: return@AsyncFunction emptyList<Map<String, Any?>>())
        .map { report ->
          mapOf(
            "kind" to report.kind,
            "message" to report.message,
            "stack" to report.stack,
            "ts" to report.ts,
            "appVersion" to report.appVersion
          )
        }
    }

    // Process exits recorded via ApplicationExitInfo.
    AsyncFunction("consumeProcessExits") {
      VauCrashStore.consumeProcessExits(
        appContext.reactContext ?: return@AsyncFunction emptyList<Map<String, Any?>>()
      )
    }
  }
}
