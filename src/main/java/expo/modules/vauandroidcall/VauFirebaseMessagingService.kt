/*
 * Receives FCM messages and routes them by their action field. A ring is age-checked by RingExpiry
 * against stored ServerClock samples, journaled, and then either shown through
 * IncomingCallNotifier or logged as skipped. A cancel hides the call, and every other frame goes
 * to the expo-notifications superclass. Around this, onMessageReceived logs a diagnostics line
 * first, handles the frame, and then posts a push receipt on a background thread even when
 * handling throws. The server time in each receipt response is fed back into ServerClock, so
 * receipts keep the clock samples that later ring age checks read up to date.
 */
package expo.modules.vauandroidcall

import android.content.Context
import android.os.Build
import android.os.SystemClock
import com.google.firebase.messaging.RemoteMessage
import expo.modules.notifications.service.ExpoFirebaseMessagingService

/**
 * The app's FCM entry point. `ring` and `cancel` data messages are handled here; anything else
 * goes to the expo-notifications default. Every received frame is logged for diagnostics and,
 * where the frame carries a receipt target, acknowledged with a push receipt.
 */
class VauFirebaseMessagingService : ExpoFirebaseMessagingService() {

  /**
   * The diagnostics line is written before handling, so a frame whose handling throws is still
   * logged. The receipt follows handling because its wait depends on the outcome.
   */
  override fun onMessageReceived(remoteMessage: RemoteMessage) {
    val arrivedAtMs = System.currentTimeMillis()
    // Null means the diagnostics step failed. It is still passed on and appears as a null
    // interactive flag on the receipt line.
    val interactive = recordReceived(remoteMessage, arrivedAtMs) // diagnostics; see NativeLog
    // The receipt is sent even when handling throws; the error is rethrown afterwards.
    val expiredRing = try {
      handle(remoteMessage)
    } catch (error: Throwable) {
      // The error path uses a zero wait, so the rethrow is never delayed by the receipt thread.
      sendReceipt(remoteMessage, arrivedAtMs, interactive, 0L)
      throw error
    }
    // After a skipped (expired) ring, wait a bounded time for the receipt thread before returning.
    sendReceipt(remoteMessage, arrivedAtMs, interactive, if (expiredRing) EXPIRED_RECEIPT_WAIT_MS else 0L)
  }

  /** Returns true only when a ring was dropped as expired. */
  private fun handle(remoteMessage: RemoteMessage): Boolean {
    val data = remoteMessage.data
    // A missing action also takes the else branch, so such frames reach expo-notifications.
    return when (data["action"]) {
      "ring" -> {
        // A ring without call_uuid, or with a chat_id such as "abc" that does not parse as an Int,
        // ends here. Nothing is journaled, shown or passed to the superclass.
        val uuid = data["call_uuid"] ?: return false
        val chatId = data["chat_id"]?.toIntOrNull() ?: return false
        // Age check first (see RingExpiry); its verdict is logged either way.
        val server = RingExpiry.ringServerKey(data)
        val decision = RingExpiry.decide(
          sentAtRaw = data["sent_at_ms"],
          serverKey = server,
          samples = ServerClock.samples(applicationContext),
          googleSentTimeMs = remoteMessage.sentTime,
          nowWallMs = System.currentTimeMillis(),
          nowElapsedMs = SystemClock.elapsedRealtime(),
        )
        // Unknown values stay in the map as nulls, so the journal entry and the skip line carry
        // the same keys.
        val verdict = mapOf(
          "server_age_ms" to decision.serverAgeMs?.toDouble(),
          "clock_offset_ms" to decision.clockOffsetMs?.toDouble(),
          "clock_sample_age_ms" to decision.sampleAgeMs?.toDouble(),
          "clock_server" to server,
          "age_check" to decision.verdict,
        )
        // Written before the age gate so that a stale ring stays visible. age_ms = sender-to-receiver.
        NativeCallJournal.record(
          "incoming_fcm_received",
          uuid,
          mapOf(
            "age_ms" to remoteMessage.sentTime.takeIf { it > 0L }?.let { (System.currentTimeMillis() - it).toDouble() },
            "priority" to remoteMessage.priority,
            "original_priority" to remoteMessage.originalPriority,
            "skip" to if (decision.expired) "expired" else null,
          ) + verdict,
        )
        // True makes onMessageReceived wait up to EXPIRED_RECEIPT_WAIT_MS for the receipt thread.
        // A shown ring returns false and does not wait.
        if (decision.expired) {
          // No UI for an expired ring.
          NativeLog.record(applicationContext, "incoming_skipped") {
            mapOf("call_uuid" to uuid, "reason" to "expired") + verdict
          }
          true
        } else {
          // video is true only for the exact string "1", so any other value or a missing key
          // means audio.
          IncomingCallNotifier.show(
              context = applicationContext,
              callUuid = uuid,
              chatId = chatId,
              callerName = data["caller_name"],
              video = data["video"] == "1",
              grant = data["grant"],
              apiBase = data["api_base"],
              accountTags = accountTagsOf(data),
              avatarSeed = data["avatar_seed"],
          )
          false
        }
      }
      "cancel" -> {
        val uuid = data["call_uuid"]
        // A cancel without call_uuid does nothing, and the reason is passed on even when it is
        // null.
        if (uuid != null) IncomingCallNotifier.hide(applicationContext, uuid, true, data["reason"])
        false
      }
      // Anything else: hand it to expo-notifications.
      else -> {
        // The superclass consumes the frame, and returning false means no receipt wait follows.
        super.onMessageReceived(remoteMessage)
        return false
      }
    }
  }

  override fun onNewToken(token: String) {
    // Only a tag of the token is logged, never the token itself.
    NativeLog.record(applicationContext, "fcm_token") { mapOf("token_tag" to tokenTag(token)) }
    // The token is still forwarded, so expo-notifications receives it.
    super.onNewToken(token)
  }

  override fun onDeletedMessages() {
    NativeLog.record(applicationContext, "fcm_deleted")
    super.onDeletedMessages()
  }

  /** The diagnostics line for one received frame. Only a whitelist of routing and timing fields
   * is logged, not the full `data`, together with the device's power state. Returns the
   * interactive state for the push_receipt line, or null if logging failed. */
  private fun recordReceived(message: RemoteMessage, arrivedAtMs: Long): Boolean? {
    return try {
      val data = message.data
      // The age_ms below is arrival minus sent_at_ms. For example, "10000" arriving at 10250 gives
      // 250, and a missing or unparseable value gives null.
      val sentAtMs = data["sent_at_ms"]?.toLongOrNull()
      // The logged type prefers action, then type, then "other".
      val type = data["action"] ?: data["type"] ?: "other"
      val info = linkedMapOf<String, Any?>(
        "type" to type,
        "call_uuid" to data["call_uuid"],
        "priority" to priorityName(message.priority),
        "original_priority" to priorityName(message.originalPriority),
        "sent_time_ms" to message.sentTime.takeIf { it > 0L },
        "sent_at_ms" to sentAtMs,
        "age_ms" to sentAtMs?.let { arrivedAtMs - it },
        "message_id" to message.messageId,
        "notification" to (message.notification != null),
      )
      // Read once and used both in the log line and as the return value.
      val interactive = NativeLog.interactive(applicationContext)
      NativeLog.record(applicationContext, "fcm_received", arrivedAtMs) {
        info.putAll(NativeLog.powerState(applicationContext))
        info["interactive"] = interactive
        info
      }
      interactive
    } catch (_: Throwable) {
      // Diagnostics only; a failure here never affects handling of the message.
      null
    }
  }

  /** Sends the push receipt for frames that carry a receipt target. `delivered_at_ms` is the
   * phone's own clock. Runs on its own thread; the caller waits at most [waitMs] for it. */
  private fun sendReceipt(
    message: RemoteMessage,
    deliveredAtMs: Long,
    interactive: Boolean?,
    waitMs: Long,
  ) {
    try {
      val data = message.data
      // Frames without a receipt target return here, so no thread starts and no wait happens.
      val target = PushReceipt.target(data) ?: return
      val callUuid = data["call_uuid"]
      val action = data["action"]
      // Key under which the server's clock offset is remembered.
      val serverKey = RingExpiry.serverKey(target.url)
      // Power state and interactive flag are added on the receipt thread.
      val info = linkedMapOf<String, Any?>(
        "priority" to priorityName(message.priority),
        "original_priority" to priorityName(message.originalPriority),
      )
      val appContext = applicationContext
      // After start, info is touched only by this thread.
      val receipt = Thread({
        try {
          // Power state is gathered here, off the calling thread, so it adds nothing to the
          // bounded wait.
          info += NativeLog.powerState(appContext) + ("interactive" to interactive)
          val sendStartedMs = SystemClock.elapsedRealtime()
          // These stay null when building or posting throws, and the log line then carries the
          // error text instead.
          var status: Int? = null
          var serverClockOffsetMs: Long? = null
          var receiptError: String? = null
          try {
            val body = PushReceipt.body(target.rcpt, deliveredAtMs, appVersion(appContext), info)
            val response = PushReceipt.post(target.url, body)
            status = response.status
            // Learn the server clock offset from the same response.
            if (serverKey != null) {
              try {
                // Takes the server time from the response together with both local clocks read
                // just after it. The returned offset goes on the log line.
                serverClockOffsetMs = ServerClock.remember(
                  appContext,
                  serverKey,
                  response.serverDateMs,
                  System.currentTimeMillis(),
                  SystemClock.elapsedRealtime(),
                )
              } catch (error: Exception) {
                // A clock failure keeps the status already captured and records only the error
                // text.
                receiptError = NativeLog.errorText(error)
              }
            }
          } catch (error: Exception) {
            receiptError = NativeLog.errorText(error)
          }
          // ms covers building, posting and clock learning, timed on the elapsed clock so
          // wall-clock changes do not skew it.
          val line = mapOf(
            "via" to "fcm",
            "ok" to (status in 200..299),
            "status" to status,
            "ms" to (SystemClock.elapsedRealtime() - sendStartedMs),
            "call_uuid" to callUuid,
            "action" to action,
            "clock_offset_ms" to serverClockOffsetMs,
            "clock_server" to serverKey,
            "error" to receiptError,
          )
          NativeLog.record(appContext, "push_receipt") { line }
        } catch (_: Throwable) {
          // Failures stay inside the receipt thread.
        }
      }, "vau-push-receipt")
      // The join below returns after waitMs even if the thread is still running.
      receipt.start()
      // Bounds how long onMessageReceived waits; the receipt thread may keep running.
      if (waitMs > 0L) receipt.join(waitMs)
    } catch (_: Throwable) {
      // Receipt failures never escape onMessageReceived.
    }
  }

  private fun appVersion(context: Context): String? = try {
    // API 28+: longVersionCode; versionCode is deprecated there.
    val info = context.packageManager.getPackageInfo(context.packageName, 0)
    // Produces text such as "1.4 (42)". Any lookup failure yields null, which goes into the
    // receipt body as is.
    val code = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else @Suppress("DEPRECATION") info.versionCode.toLong()
    "${info.versionName} ($code)"
  } catch (_: Exception) {
    null
  }

  private fun priorityName(priority: Int): String = when (priority) {
    // Anything else, PRIORITY_UNKNOWN (0) included, logs as unknown.
    RemoteMessage.PRIORITY_HIGH -> "high"
    RemoteMessage.PRIORITY_NORMAL -> "normal"
    else -> "unknown"
  }

  /**
   * Only keys present in data are kept, so a frame with neither key yields an empty map.
   */
  private fun accountTagsOf(data: Map<String, String>): Map<String, String> =
    listOfNotNull(
      data["acct_api"]?.let { "acct_api" to it },
      data["acct_uid"]?.let { "acct_uid" to it },
    ).toMap()

  /**
   * Caps the delay that an expired ring can add to onMessageReceived at five seconds.
   */
  private companion object {
    // How long onMessageReceived waits for the receipt thread after an expired ring.
    const val EXPIRED_RECEIPT_WAIT_MS = 5_000L
  }
}
