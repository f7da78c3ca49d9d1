/*
 * Drives the incoming-call pieces under Robolectric through their entry points: the ringing
 * service started by intent, the call activity built from its launch intent, and the cancellation
 * signal. Before each test the process is reset and the main activity is created and then paused.
 * The first test hands the service a repeat intent for the same call and reads the journal events
 * the React host delivers to a listener. The second runs a local chat server to catch the decline
 * request. The third cancels calls by id and watches the screen finish.
 */
package expo.modules.vauandroidcall

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import chatserver.ChatServer
import com.facebook.react.ReactApplication
import com.torrovo.chat.MainActivity
import java.util.UUID
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** The ringing service's repeat and timeout, the call screen and its decline, and journal events. */
@RunWith(RobolectricTestRunner::class)
class IncomingCallScreenTest {
  private val app = RuntimeEnvironment.getApplication()
  private val nm = app.getSystemService(NotificationManager::class.java)!!
  /**
   * JUnit builds a new instance for each test, so every test gets its own random, lower-case call
   * id.
   */
  private val uuid = UUID.randomUUID().toString()

  @Before
  fun startApp() {
    freshProcess(app)
    // setup() creates, starts and resumes the activity; pause() then takes it out of the
    // foreground before any call arrives.
    Robolectric.buildActivity(MainActivity::class.java).setup().pause()
  }

  /**
   * The chat id is fixed at 7, the same id the screen tests pass to incomingCallActivityIntent.
   */
  private fun ringIntent(callUuid: String, name: String) = Intent(app, IncomingCallService::class.java)
    .putExtra(EXTRA_CALL_UUID, callUuid).putExtra(EXTRA_CHAT_ID, 7).putExtra(EXTRA_CALLER_NAME, name)

  /**
   * Flattens the view tree depth first, each parent before its children, so a first() search over
   * the result finds views in layout order.
   */
  private fun views(view: View): List<View> =
    listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

  @Test
  fun aRepeatAlertOnlyRefreshesTheRingAndTheTimeoutStopsIt() {
    val journal = mutableListOf<Map<String, Any?>>()
    val host = (app as ReactApplication).reactHost
    // The result is discarded; only events delivered to the listener added next are counted in
    // journal.
    host.call("VauAndroidCallModule", "consumeNativeJournal")
    host.addListener("VauAndroidCallModule", "callJournal") { journal += it!! }
    val service = Robolectric.buildService(IncomingCallService::class.java, ringIntent(uuid, "Alice")).create().startCommand(0, 1)
    try {
      // 30 s pass before the repeat, and 31 s more before the final checks. The ring is gone after
      // 61 s in total only if the repeat left the first window running; a restarted window would
      // last until 90 s.
      ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS)
      // Same call id in upper case, a new caller name and a new start id, sent to the already
      // running service.
      service.get().onStartCommand(ringIntent(uuid.uppercase(), "Alice B."), 0, 2)
      shadowOf(Looper.getMainLooper()).idle()
      // single() also fails on two notifications, so the repeat replaced the ring's notification
      // rather than adding one.
      assertEquals("Alice B.", nm.activeNotifications.single().notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
      // The repeat neither journals a second showing nor restarts the 60 s window.
      assertEquals(listOf("incoming_native_shown"), journal.map { it["type"] })
      ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS)
      assertEquals(0, nm.activeNotifications.size)
      // The timeout stops the service itself and marks the original lower-case id as cancelled.
      assertTrue(shadowOf(service.get()).isStoppedBySelf)
      assertTrue(IncomingCallSignals.isCancelled(uuid))
    } finally {
      // Runs even when an assertion fails, so no listener or running service is left behind for
      // the next test.
      host.removeListener("VauAndroidCallModule", "callJournal")
      service.destroy()
    }
  }

  @Test
  fun theScreenShowsTheCallerAndItsDeclineReachesTheServerWithoutTheApp() {
    val server = ChatServer().start()
    try {
      // The true flag goes with the "Video call" label asserted below, and "g-7" is the grant the
      // decline body must carry. The server URL plus /api is the base, which the decline path
      // below confirms.
      val screen = Robolectric.buildActivity(IncomingCallActivity::class.java,
        incomingCallActivityIntent(app, uuid, 7, "Carol", true, "g-7", "${server.baseUrl}/api", emptyMap())).setup().get()
      val all = views(screen.window.decorView)
      assertTrue(all.any { it is TextView && it.text == "Carol" })
      assertTrue(all.any { it is TextView && it.text == "Video call" })
      all.first { it.isClickable }.performClick() // decline comes first in the row
      shadowOf(Looper.getMainLooper()).idle()
      assertTrue(screen.isFinishing)
      // No activity was launched, so declining did not open the app.
      assertEquals(null, shadowOf(app).nextStartedActivity)
      // Waits for one request; single() also fails if the decline was posted more than once.
      val declined = server.awaitRequests(1).single()
      assertEquals("/api/calls/$uuid/decline", declined.path)
      assertEquals("g-7", org.json.JSONObject(declined.body).getString("grant"))
      // The screen logs its decline; the receiver it hands the post to does not log it again.
      assertEquals(listOf("decline" to "screen"), nativeLogData(app, "incoming_action", uuid).map { it["action"] to it["surface"] })
    } finally {
      server.stop()
    }
  }

  @Test
  fun theScreenClosesWhenItsCallIsCancelled() {
    // No grant and no server URL: this test only needs the screen to listen for its cancellation.
    val screen = Robolectric.buildActivity(IncomingCallActivity::class.java,
      incomingCallActivityIntent(app, uuid, 7, "Dan", false, null, null, emptyMap())).setup().get()
    IncomingCallSignals.cancel("other-call")
    shadowOf(Looper.getMainLooper()).idle()
    // A cancel for another call id leaves the screen open.
    assertEquals(false, screen.isFinishing)
    // The upper-case form of the screen's lower-case id still closes it, so the ids match
    // regardless of case.
    IncomingCallSignals.cancel(uuid.uppercase())
    shadowOf(Looper.getMainLooper()).idle()
    assertTrue(screen.isFinishing)
  }
}
