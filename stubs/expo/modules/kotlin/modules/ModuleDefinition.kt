/*
 * Stand-in for Expo's module definition DSL: the calls the app's modules make, collected into a
 * ModuleDefinitionData that the stand-in host (com.facebook.react.ReactHost) runs. Each function
 * keeps the types of its parameters so that the host can convert JavaScript arguments.
 */
@file:Suppress("FunctionName", "UNCHECKED_CAST")

package expo.modules.kotlin.modules

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * ModuleDefinition runs the block on a fresh builder and keeps what it set, and each typed
 * overload goes through define, whose body casts the argument array back by position, so argument
 * i must fit params[i].
 */
class FunctionDefinition(val params: List<KType>, val body: (Array<Any?>) -> Any?)

class ModuleDefinitionData(
  val name: String,
  val functions: Map<String, FunctionDefinition>,
  val onCreate: List<() -> Unit>,
  val onDestroy: List<() -> Unit>,
  val onStartObserving: Map<String?, () -> Unit>,
  val onStopObserving: Map<String?, () -> Unit>,
)

fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(block).build()

class ModuleDefinitionBuilder {
  private var name = ""
  private val functions = HashMap<String, FunctionDefinition>()
  private val onCreate = ArrayList<() -> Unit>()
  private val onDestroy = ArrayList<() -> Unit>()
  private val onStartObserving = HashMap<String?, () -> Unit>()
  private val onStopObserving = HashMap<String?, () -> Unit>()

  fun build() = ModuleDefinitionData(name, functions, onCreate, onDestroy, onStartObserving, onStopObserving)

  fun Name(name: String) {
    this.name = name
  }

  /**
   * Event names are dropped here, while in Expo, Events declares the names the module may send.
   */
  @Suppress("UNUSED_PARAMETER")
  fun Events(vararg names: String) {}

  fun OnCreate(block: () -> Unit) {
    onCreate += block
  }

  fun OnDestroy(block: () -> Unit) {
    onDestroy += block
  }

  fun OnStartObserving(block: () -> Unit) {
    onStartObserving[null] = block
  }

  fun OnStartObserving(eventName: String, block: () -> Unit) {
    onStartObserving[eventName] = block
  }

  fun OnStopObserving(block: () -> Unit) {
    onStopObserving[null] = block
  }

  fun OnStopObserving(eventName: String, block: () -> Unit) {
    onStopObserving[eventName] = block
  }

  fun define(name: String, params: List<KType>, body: (Array<Any?>) -> Any?) {
    functions[name] = FunctionDefinition(params, body)
  }

  // Function and AsyncFunction differ in Expo by the thread they run on; here both run on the caller's.
  // Not generic, so that a lambda without parameters picks this one.
  fun Function(name: String, body: () -> Any?) = define(name, emptyList()) { body() }

  inline fun <reified P0, R> Function(name: String, crossinline body: (P0) -> R) =
    define(name, listOf(typeOf<P0>())) { body(it[0] as P0) }

  inline fun <reified P0, reified P1, R> Function(name: String, crossinline body: (P0, P1) -> R) =
    define(name, listOf(typeOf<P0>(), typeOf<P1>())) { body(it[0] as P0, it[1] as P1) }

  inline fun <reified P0, reified P1, reified P2, R> Function(name: String, crossinline body: (P0, P1, P2) -> R) =
    define(name, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>())) { body(it[0] as P0, it[1] as P1, it[2] as P2) }

  inline fun <reified P0, reified P1, reified P2, reified P3, R> Function(
    name: String,
    crossinline body: (P0, P1, P2, P3) -> R,
  ) = define(name, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>(), typeOf<P3>())) {
    body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3)
  }

  fun AsyncFunction(name: String, body: () -> Any?) = Function(name, body)

  inline fun <reified P0, R> AsyncFunction(name: String, crossinline body: (P0) -> R) = Function(name, body)

  inline fun <reified P0, reified P1, R> AsyncFunction(name: String, crossinline body: (P0, P1) -> R) =
    Function(name, body)

  inline fun <reified P0, reified P1, reified P2, R> AsyncFunction(name: String, crossinline body: (P0, P1, P2) -> R) =
    Function(name, body)

  inline fun <reified P0, reified P1, reified P2, reified P3, R> AsyncFunction(
    name: String,
    crossinline body: (P0, P1, P2, P3) -> R,
  ) = Function(name, body)

  inline fun <reified P0, reified P1, reified P2, reified P3, reified P4, reified P5, R> AsyncFunction(
    name: String,
    crossinline body: (P0, P1, P2, P3, P4, P5) -> R,
  ) = define(name, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>(), typeOf<P3>(), typeOf<P4>(), typeOf<P5>())) {
    body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3, it[4] as P4, it[5] as P5)
  }
}
