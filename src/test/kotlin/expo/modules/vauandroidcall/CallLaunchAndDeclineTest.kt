package expo.modules.vauandroidcall

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import chatserver.ChatServer
import com.facebook.react.ReactApplication
import com.google.firebase.messaging.RemoteMessage
import com.torrovo.chat.MainActivity
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class CallLaunchAndDeclineTest {
  private val app = RuntimeEnvironment.getApplication()
  private val host by lazy { (app as ReactApplication).reactHost }
  private val server = ChatServer().start()
  private var activity: ActivityController<MainActivity>? = null
  private var ringing: ServiceController<IncomingCallService>? = null

  @After
  fun tearDown() {
    server.stop()
    // The call code keeps process-wide state: leave the app in the background with no service.
    activity?.pause()?.stop()?.destroy()
    ringing?.destroy()
    CallActionCenter.detach()
  }

  private fun idle() = shadowOf(Looper.getMainLooper()).idle()

  /** A ring push as FCM hands it over; the ringing service it starts is brought up as Android would. */
  private fun ringPush(uuid: String, vararg extra: Pair<String, String>): Notification {
    val data = Bundle().apply {
      (listOf("action" to "ring", "call_uuid" to uuid, "chat_id" to "7") + extra).forEach { (k, v) -> putString(k, v) }
    }
    Robolectric.buildService(VauFirebaseMessagingService::class.java).create().get().onMessageReceived(RemoteMessage(data))
    ringing = Robolectric.buildService(IncomingCallService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
    return shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
  }

  private fun declineOf(notification: Notification): PendingIntent =
    notification.extras.getParcelable(Notification.EXTRA_DECLINE_INTENT, PendingIntent::class.java)!!

  private fun ringStopped() = ringing!!.get().let { shadowOf(it).isStoppedBySelf } &&
    shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.isEmpty()

  @Test
  fun answerLaunchReachesJsOnceAndStopsTheRing() {
    ringPush("A-1")
    val answer = buildCallLaunchIntent(app, "answer", "A-1", 7, "g-1", emptyMap(), false, "Ann")
    activity = Robolectric.buildActivity(MainActivity::class.java, answer).setup()
    idle()
    assertTrue(ringStopped())
    // The same answer again is a duplicate and leaves the pending one in place.
    activity!!.newIntent(answer)
    val pending = host.call("VauAndroidCallModule", "consumeLaunchAction") as Map<*, *>
    assertEquals(
      listOf("answer", "A-1", 7, "g-1", false),
      listOf(pending["action"], pending["callUuid"], pending["chatId"], pending["grant"], pending["duplicate"]),
    )
    assertNull(host.call("VauAndroidCallModule", "consumeLaunchAction"))
    // While JS observes, the next one reaches it as an event.
    val events = mutableListOf<Map<String, Any?>?>()
    host.addListener("VauAndroidCallModule", "callAction") { events += it }
    activity!!.newIntent(answer)
    assertEquals(listOf("A-1" to true), events.map { it!!["callUuid"] to it["duplicate"] })
    assertNull(host.call("VauAndroidCallModule", "consumeLaunchAction"))
  }

  @Test
  fun showIncomingCallIsSkippedWhileTheAppIsInFront() {
    activity = Robolectric.buildActivity(MainActivity::class.java).setup()
    val input = mapOf("callUuid" to "S-1", "chatId" to 3, "callerName" to "Bo", "video" to false)
    host.call("VauAndroidCallModule", "showIncomingCall", input)
    assertNull(shadowOf(app).nextStartedService)
    assertEquals("host_resumed", nativeLogData(app, "incoming_skipped", "S-1").single()["reason"])
    // In the background the same call rings.
    activity!!.pause()
    host.call("VauAndroidCallModule", "showIncomingCall", input)
    assertEquals(IncomingCallService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
  }

  @Test
  fun notificationDeclineReachesTheServerAndStopsTheRing() {
    declineOf(ringPush("D-1", "grant" to "g-1", "api_base" to "${server.baseUrl}/api")).send()
    idle()
    val request = server.awaitRequests(1).single()
    assertEquals("/api/calls/D-1/decline", request.path)
    assertEquals(listOf("g-1", 7), JSONObject(request.body).let { listOf(it.getString("grant"), it.getInt("chat_id")) })
    assertTrue(ringStopped())
    assertEquals(
      listOf(mapOf("call_uuid" to "D-1", "action" to "decline", "surface" to "notification", "grant" to true)),
      nativeLogData(app, "incoming_action", "D-1"),
    )
  }

  @Test
  fun declineWithoutGrantOrWithHttpBaseOpensTheApp() {
    val rings = listOf("N-1" to arrayOf(), "N-2" to arrayOf("grant" to "g-2", "api_base" to "http://127.0.0.1:9/api"))
    for ((uuid, extra) in rings) {
      ringing?.destroy()
      declineOf(ringPush(uuid, *extra)).send()
      idle()
      val opened = shadowOf(app).nextStartedActivity
      assertEquals(MainActivity::class.java.name, opened.component!!.className)
      assertEquals("decline" to uuid, CallActionEvent.fromIntent(opened)!!.let { it.action to it.callUuid })
    }
    assertTrue(server.requests.isEmpty())
  }

  @Test
  fun launchAndDeclineRules() {
    // A plain start carries no call action; a launch intent gives its call back whole.
    assertNull(CallActionEvent.fromIntent(app.packageManager.getLaunchIntentForPackage(app.packageName)))
    val intent = buildCallLaunchIntent(app, "decline", "R-1", 0, "g", mapOf("acct" to "x"), true, "Cy", "seed", 5L)
    val event = CallActionEvent("decline", "R-1", 0, "g", mapOf("acct" to "x"), true, "Cy", "seed", 5L)
    assertEquals(event, CallActionEvent.fromIntent(intent))
    assertNull(CallActionEvent.fromIntent(Intent(intent).putExtra(EXTRA_CHAT_ID, -1)))
    // Only the first answer of a call counts, whatever the case of its uuid.
    assertTrue(IncomingCallNotifier.markAnswered(app, "R-2"))
    assertFalse(IncomingCallNotifier.markAnswered(app, "r-2"))
    // Unobserved, a new action replaces the pending one.
    CallActionCenter.deliver(event.copy(action = "answer"))
    CallActionCenter.deliver(event)
    assertEquals(event, CallActionCenter.consumePending())
    // The decline goes without the app only to an https base with a host.
    assertEquals(
      listOf(true, false, false, false),
      listOf("https://h.example", "http://h.example", "https://", null).map(::isHttpsApiBase),
    )
  }
}
