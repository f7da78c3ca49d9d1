/*
 * Stand-in for Expo's Module: a native module with a definition, the host's AppContext and
 * events to JavaScript.
 */
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
  lateinit var appContext: AppContext
    internal set

  abstract fun definition(): ModuleDefinitionData

  fun sendEvent(name: String, body: Map<String, Any?>? = null) {
    appContext.host.emit(this, name, body)
  }
}
