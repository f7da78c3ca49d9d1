package expo.modules.vauandroidcall

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import android.os.SystemClock
import chatserver.ChatServer
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.google.firebase.messaging.RemoteMessage
import com.torrovo.chat.MainActivity
import expo.modules.notifications.service.ExpoFirebaseMessagingService
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.util.ReflectionHelpers

private const val M = "VauAndroidCallModule"

/** NativeLog writes on its own thread, in order: returns once the writes queued so far are done. */
internal fun drainNativeLog(context: Context) {
  val drained = CountDownLatch(1)
  NativeLog.record(context, "drain") { drained.countDown(); error("not an entry") }
  drained.await(5, TimeUnit.SECONDS)
}

/** The data of this call's native-log entries of [type], once the writes queued so far are done. */
internal fun nativeLogData(context: Context, type: String, callUuid: String): List<Map<*, *>> {
  drainNativeLog(context)
  return NativeLog.read(context, 0, 1000).filter { it["type"] == type }.map { it["data"] as Map<*, *> }
    .filter { it["call_uuid"] == callUuid }
}

/**
 * NativeLog and the ringing service's instance are process-wide and outlive a test's application:
 * let queued log writes finish, then start both afresh, as in a new process.
 */
internal fun freshProcess(context: Context) {
  drainNativeLog(context)
  ReflectionHelpers.setStaticField(NativeLog::class.java, "log", null)
  ReflectionHelpers.setStaticField(NativeLog::class.java, "jsAttached", false)
  ReflectionHelpers.setStaticField(IncomingCallService::class.java, "instance", null)
  shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices()
}

@RunWith(RobolectricTestRunner::class)
class IncomingCallJobsTest {
  private val app = RuntimeEnvironment.getApplication()
  private val nm = app.getSystemService(NotificationManager::class.java)!!
  private val uuid = UUID.randomUUID().toString()
  private val controller = Robolectric.buildActivity(MainActivity::class.java)
  private lateinit var host: ReactHost

  @Before
  fun startApp() {
    freshProcess(app)
    controller.setup()
    host = (app as ReactApplication).reactHost
  }

  /** FCM's part: one data frame to the app's messaging service. */
  private fun push(vararg data: Pair<String, String>) =
    Robolectric.buildService(VauFirebaseMessagingService::class.java).create().get()
      .onMessageReceived(RemoteMessage.Builder("chat@fcm").setData(mapOf(*data)).build())

  /** Android's part: runs the ringing service for the start the app asked for. */
  private fun runRingingService(): ServiceController<IncomingCallService> {
    val intent = shadowOf(app).nextStartedService
    assertEquals(IncomingCallService::class.java.name, intent.component!!.className)
    return Robolectric.buildService(IncomingCallService::class.java, intent).create().startCommand(0, 1)
  }

  private fun shownTitles(): List<String> {
    shadowOf(Looper.getMainLooper()).idle()
    return nm.activeNotifications.map { it.notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString() }
  }

  @Suppress("UNCHECKED_CAST")
  private fun readLog() = host.call(M, "readNativeLog", 0, 1000) as List<Map<String, Any?>>

  /** Log writes are queued: reads until [count] entries of [type] for this call are there. */
  private fun logged(type: String, count: Int = 1): List<Map<*, *>> {
    val deadline = System.currentTimeMillis() + 5000
    while (true) {
      val hits = readLog().filter { it["type"] == type && (it["data"] as Map<*, *>)["call_uuid"] == uuid }
      if (hits.size >= count || System.currentTimeMillis() > deadline) return hits.map { it["data"] as Map<*, *> }
      Thread.sleep(20)
    }
  }

  @Suppress("UNCHECKED_CAST")
  private fun journal() = (host.call(M, "consumeNativeJournal") as List<Map<String, Any?>>)
    .filter { it["callUuid"] == uuid }

  @Test
  fun showIncomingCallPostsTheCallNotificationAndHideRemovesIt() {
    val input = mapOf("callUuid" to uuid, "chatId" to 7, "callerName" to "Alice", "video" to false)
    host.call(M, "showIncomingCall", input) // the app is in front: only logged
    assertNull(shadowOf(app).nextStartedService)
    controller.pause()
    host.call(M, "showIncomingCall", input)
    val service = runRingingService()
    try {
      val shown = nm.activeNotifications.single().notification
      assertEquals("Alice", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
      assertEquals(Notification.CATEGORY_CALL, shown.category)
      assertEquals(listOf("Decline", "Answer"), shown.actions.map { it.title.toString() })
      assertEquals(IncomingCallActivity::class.java.name,
        shadowOf(shown.fullScreenIntent).savedIntent.component!!.className)
      host.call(M, "hideIncomingCall", uuid)
      assertEquals(emptyList<String>(), shownTitles())
      host.call(M, "showIncomingCall", input) // a replayed ring of the hidden call
      assertEquals(emptyList<String>(), shownTitles())
    } finally {
      service.destroy()
    }
    assertEquals(listOf("host_resumed", "recently_cancelled"), logged("incoming_skipped", 2).map { it["reason"] })
  }

  @Test
  fun ringPushRingsAndCancelPushRemovesIt() {
    val ring = arrayOf("action" to "ring", "call_uuid" to uuid, "chat_id" to "7", "caller_name" to "Bob")
    push(*ring)
    val service = runRingingService()
    try {
      assertEquals(listOf("Bob"), shownTitles())
      push("action" to "cancel", "call_uuid" to uuid)
      assertEquals(emptyList<String>(), shownTitles())
      push(*ring)
      assertEquals(emptyList<String>(), shownTitles())
      // The next call, before the stopped service's onDestroy, gets a service of its own.
      push("action" to "ring", "call_uuid" to UUID.randomUUID().toString(), "chat_id" to "8", "caller_name" to "Carol")
    } finally {
      service.destroy()
    }
    val next = runRingingService()
    assertEquals(listOf("Carol"), shownTitles())
    next.destroy()
    val events = journal()
    assertEquals(listOf("incoming_fcm_received", "incoming_native_shown", "incoming_fcm_received"),
      events.map { it["type"] })
    assertEquals("no_sent_at", (events[0]["data"] as Map<*, *>)["age_check"])
    assertEquals(emptyList<Any>(), journal())
    assertEquals("recently_cancelled", logged("incoming_skipped").single()["reason"])
  }

  @Test
  fun ringOlderThanTheLearnedServerClockAllowsIsRecordedAndNotShown() {
    val now = System.currentTimeMillis()
    ServerClock.remember(app, "chat.example", now, now, SystemClock.elapsedRealtime())
    push("action" to "ring", "call_uuid" to uuid, "chat_id" to "7", "acct_api" to "https://chat.example/api",
      "sent_at_ms" to (now - 2 * RingExpiry.MAX_AGE_MS).toString())
    assertNull(shadowOf(app).nextStartedService)
    val skipped = logged("incoming_skipped").single()
    assertEquals(listOf("expired", "expired", "chat.example"),
      listOf(skipped["reason"], skipped["age_check"], skipped["clock_server"]))
    assertTrue((skipped["server_age_ms"] as Double) >= 2 * RingExpiry.MAX_AGE_MS)
    assertEquals("expired", (journal().single()["data"] as Map<*, *>)["skip"])
  }

  @Test
  fun pushReceiptIsPostedAndItsDateTeachesTheServerClock() {
    val server = ChatServer().start()
    try {
      push("action" to "hello", "call_uuid" to uuid, "rcpt" to "r-7", "rcpt_url" to "${server.baseUrl}/push/receipt")
      val post = server.awaitRequests(1).single()
      assertEquals("/push/receipt", post.path)
      val body = JSONObject(post.body)
      assertEquals(listOf("r-7", "fcm", "android"), listOf("rcpt", "via", "platform").map(body::getString))
      assertEquals("unknown", body.getJSONObject("data").getString("priority"))
      val receipt = logged("push_receipt").single()
      assertEquals(listOf(true, 200.0, "127.0.0.1"), listOf(receipt["ok"], receipt["status"], receipt["clock_server"]))
    } finally {
      server.stop()
    }
    val offset = ServerClock.samples(app).getValue("127.0.0.1").offsetMs
    assertTrue("offset $offset", offset in -5_000..1_000)
    // A frame that is neither ring nor cancel goes on to expo-notifications.
    assertTrue(ExpoFirebaseMessagingService.received.any { it.data["call_uuid"] == uuid })
  }

  @Test
  fun readNativeLogReturnsTheEntriesAndAckNativeLogDropsThem() {
    val fcm = Robolectric.buildService(VauFirebaseMessagingService::class.java).create().get()
    fcm.onNewToken("token-1")
    fcm.onDeletedMessages()
    push("action" to "cancel", "call_uuid" to uuid)
    val received = logged("fcm_received").single()
    assertEquals(listOf("cancel", false), listOf(received["type"], received["notification"]))
    val entries = readLog()
    assertEquals("proc_launch", entries.first()["type"])
    // js_attached lands at the first read, wherever the queued writes stand then.
    val data = entries.associate { it["type"] to it["data"] as Map<*, *> }
    assertEquals(setOf("proc_launch", "js_attached", "fcm_token", "fcm_deleted", "fcm_received"), data.keys)
    assertEquals(data.getValue("proc_launch")["boot_id"], data.getValue("js_attached")["boot_id"])
    assertEquals(tokenTag("token-1"), data.getValue("fcm_token")["token_tag"])
    val seqs = entries.map { (it["seq"] as Double).toLong() }
    assertEquals(seqs.sorted(), seqs)
    host.call(M, "ackNativeLog", seqs.last().toInt())
    assertEquals(emptyList<Any>(), readLog())
  }
}
