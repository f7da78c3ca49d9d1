/*
 * Stand-in for React Native's React host together with Expo's module registry, since neither the
 * JavaScript engine nor the bridge can run here. start creates each module of the app's own list
 * (expo.modules.ExpoModulesPackageList) and runs its OnCreate; destroy runs OnDestroy and drops
 * them. A caller plays JavaScript: it calls a function by its JS name with JS-like arguments
 * (numbers as Int or Double, a Record as a map of its fields), and adds or removes an event
 * listener, which runs the module's OnStartObserving or OnStopObserving; sendEvent reaches that
 * listener.
 */
package com.facebook.react

import android.app.Activity
import android.content.Context
import expo.modules.ExpoModulesPackageList
import expo.modules.core.interfaces.Package
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData
import expo.modules.kotlin.records.Record
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletionException
import java.util.concurrent.ConcurrentHashMap
import kotlin.reflect.KClass
import kotlin.reflect.KType
import kotlin.reflect.full.isSubclassOf
import kotlin.reflect.full.primaryConstructor

class ReactHost internal constructor(context: Context, val packages: List<Package>) {
  private val appContext = AppContext(this, context.applicationContext)
  private val modules = LinkedHashMap<String, Pair<Module, ModuleDefinitionData>>()
  private val listeners = ConcurrentHashMap<Pair<String, String>, (Map<String, Any?>?) -> Unit>()

  @Synchronized
  fun start() {
    if (modules.isNotEmpty()) return
    for (type in ExpoModulesPackageList.modules) {
      val module = type.getDeclaredConstructor().newInstance()
      module.appContext = appContext
      val definition = module.definition()
      modules[definition.name] = module to definition
      definition.onCreate.forEach { it() }
    }
  }

  @Synchronized
  fun destroy() {
    modules.values.forEach { (_, definition) -> definition.onDestroy.forEach { it() } }
    modules.clear()
  }

  internal fun onHostResume(activity: Activity?) {
    appContext.currentActivity = activity
  }

  internal fun onHostPause(activity: Activity?) {
    if (appContext.currentActivity === activity) appContext.currentActivity = null
  }

  fun module(name: String): Module = entry(name).first

  /** Calls a function and waits for its result; an exception it throws comes out unchanged. */
  fun call(module: String, function: String, vararg args: Any?): Any? =
    try {
      callAsync(module, function, *args).join()
    } catch (e: CompletionException) {
      throw e.cause ?: e
    }

  /** Calls a function; the future completes when its value is returned or its Promise resolves. */
  fun callAsync(module: String, function: String, vararg args: Any?): CompletableFuture<Any?> {
    val future = CompletableFuture<Any?>()
    try {
      val definition = entry(module).second.functions.getValue(function)
      val takesPromise = definition.params.lastOrNull()?.classifier == Promise::class
      val converted = args.mapIndexed { i, arg -> convert(arg, definition.params[i]) }
      if (takesPromise) {
        definition.body((converted + Promise(future)).toTypedArray())
      } else {
        future.complete(definition.body(converted.toTypedArray()).takeUnless { it == Unit })
      }
    } catch (e: Throwable) {
      future.completeExceptionally(e)
    }
    return future
  }

  fun addListener(module: String, event: String, listener: (Map<String, Any?>?) -> Unit) {
    listeners[module to event] = listener
    observers(module, event) { it.onStartObserving }
  }

  fun removeListener(module: String, event: String) {
    listeners.remove(module to event)
    observers(module, event) { it.onStopObserving }
  }

  internal fun emit(module: Module, event: String, body: Map<String, Any?>?) {
    val name = synchronized(this) { modules.entries.firstOrNull { it.value.first === module }?.key } ?: return
    listeners[name to event]?.invoke(body)
  }

  private fun observers(module: String, event: String, which: (ModuleDefinitionData) -> Map<String?, () -> Unit>) {
    val handlers = which(entry(module).second)
    handlers[event]?.invoke()
    handlers[null]?.invoke()
  }

  @Synchronized
  private fun entry(name: String) = modules[name] ?: error("no native module $name")

  private fun convert(value: Any?, type: KType): Any? {
    val kClass = type.classifier as? KClass<*> ?: return value
    return when {
      value == null -> null
      kClass == Int::class -> (value as Number).toInt()
      kClass == Long::class -> (value as Number).toLong()
      kClass == Double::class -> (value as Number).toDouble()
      kClass.isSubclassOf(Record::class) && value is Map<*, *> -> {
        val constructor = kClass.primaryConstructor!!
        constructor.callBy(
          constructor.parameters.filter { value.containsKey(it.name) }
            .associateWith { convert(value[it.name], it.type) }
        )
      }
      else -> value
    }
  }
}
