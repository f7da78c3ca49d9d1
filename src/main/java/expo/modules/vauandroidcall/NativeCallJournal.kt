/*
 * Collects call events as maps stamped with the current time in milliseconds and delivers them to
 * one attached sink on the main thread. With no sink attached, events wait in a queue capped at
 * 20, and consume returns and empties that queue.
 */
package expo.modules.vauandroidcall

import android.os.Handler
import android.os.Looper

object NativeCallJournal {
  private val lock = Any()
  private val pending = ArrayDeque<Map<String, Any?>>()
  private var sink: ((Map<String, Any?>) -> Unit)? = null
  private const val MAX_PENDING = 20

  fun attach(s: (Map<String, Any?>) -> Unit) = synchronized(lock) { sink = s }

  fun detach() = synchronized(lock) { sink = null }

  fun record(type: String, callUuid: String, data: Map<String, Any?> = emptyMap()) {
    val event = mapOf("type" to type, "callUuid" to callUuid, "at" to System.currentTimeMillis().toDouble(), "data" to data)
    // Reading the sink and queuing happen under one lock, so each event is either buffered or
    // delivered, never both.
    val shared = synchronized(lock) {
      val current = sink
      if (current == null) {
        pending.addLast(event)
        // Example: a 21st buffered event removes the first, keeping the newest 20.
        while (pending.size > MAX_PENDING) pending.removeFirst()
      }
      current
    }
    // The sink is called outside the lock, posted to the main looper.
    shared?.let { target -> Handler(Looper.getMainLooper()).post { target(event) } }
  }

  fun consume(): List<Map<String, Any?>> = synchronized(lock) { pending.toList().also { pending.clear() } }
}
