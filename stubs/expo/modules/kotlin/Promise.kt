/*
 * Stand-in for Expo's Promise: resolving it completes the host's call.
 */
package expo.modules.kotlin

import java.util.concurrent.CompletableFuture

class Promise internal constructor(private val future: CompletableFuture<Any?>) {
  fun resolve(value: Any?) {
    future.complete(value)
  }
}
