/*
 * The decline that needs no app: the ringing notification's decline action and IncomingCallActivity
 * send it here (buildDeclineBroadcastIntent) when a grant and an https API base are known. It stops
 * the ring for that call, logs a decline from the notification (the screen marks its broadcast with
 * EXTRA_DECLINE_FROM_SCREEN, having logged it already), and posts the decline with the grant to
 * POST {api_base}/calls/{call_uuid}/decline over HTTPS on its own thread, as PushReceipt posts.
 */
package expo.modules.vauandroidcall

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import kotlin.concurrent.thread

internal const val EXTRA_DECLINE_FROM_SCREEN = "vau_call_decline_from_screen"

class CallDeclineReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    val callUuid = intent.getStringExtra(EXTRA_CALL_UUID) ?: return
    val chatId = intent.getIntExtra(EXTRA_CHAT_ID, -1)
    val grant = intent.getStringExtra(EXTRA_GRANT)
    val apiBase = intent.getStringExtra(EXTRA_API_BASE)
    IncomingCallNotifier.hide(context, callUuid)
    if (!intent.getBooleanExtra(EXTRA_DECLINE_FROM_SCREEN, false)) NativeLog.record(context, "incoming_action") {
      mapOf(
        "call_uuid" to callUuid,
        "action" to "decline",
        "surface" to "notification",
        "grant" to (grant != null),
      )
    }
    // buildDeclineBroadcastIntent always carries both; without them there is nothing to send.
    if (grant == null || apiBase == null) return
    val body = FlatJson.encodeObject(mapOf("grant" to grant, "chat_id" to chatId))
    // goAsync keeps the receiver alive until the post has finished, off the main thread.
    val pending = goAsync()
    thread(name = "vau-call-decline") {
      try {
        PushReceipt.post("$apiBase/calls/$callUuid/decline", body)
      } catch (error: Exception) {
        Log.w(TAG, "decline not sent", error)
      } finally {
        pending.finish()
      }
    }
  }

  private companion object {
    const val TAG = "VauAndroidCall"
  }
}
