/*
 * Drives VauAndroidCallModule through the host as JS does, and the incoming call screen through
 * its views, checking the native answer's foreground service, its ownership and orphan timeout,
 * the lock-screen window, the proximity wake lock and call audio. CallForegroundService,
 * CallAnswerSession and the journal are process-wide, so each test first stops any service and
 * drains the journal, and afterwards destroys the services it built so their static instance is
 * cleared. Robolectric only records service starts and stops, so startedCallService builds the
 * recorded start and runs its onStartCommand. Timed behaviour is driven by idling the main looper
 * and the audio thread's looper forward.
 */
package expo.modules.vauandroidcall

import android.app.Notification
import android.app.Service
import android.content.Intent
import android.media.AudioManager
import android.os.HandlerThread
import android.os.Looper
import android.os.PowerManager
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.torrovo.chat.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers
import java.util.UUID
import java.util.concurrent.TimeUnit

/** The answer flow and the call's service, window, proximity lock and audio, driven as JS and the screen do. */
@RunWith(RobolectricTestRunner::class)
class CallAnswerFlowTest {
  private val app = RuntimeEnvironment.getApplication()
  private lateinit var main: ActivityController<MainActivity>
  private lateinit var host: ReactHost
  /**
   * Kept so destroyServices can run onDestroy on each, which clears CallForegroundService's static
   * instance.
   */
  private val services = mutableListOf<ServiceController<out Service>>()
  /**
   * A getter, so each read asks the AudioManager for its current mode.
   */
  private val audio get() = app.getSystemService(AudioManager::class.java)!!

  private fun call(function: String, vararg args: Any?) = host.call("VauAndroidCallModule", function, *args)

  @Before
  fun startAppWithoutLeftovers() {
    main = Robolectric.buildActivity(MainActivity::class.java).setup()
    host = (app as ReactApplication).reactHost
    // The singletons outlive a test: no JS-owned service, no journal sink, no journal backlog.
    call("stopCallForegroundService")
    // Reading the recorded stop consumes it, so a test's later nextStoppedService sees only stops
    // of its own.
    shadowOf(app).nextStoppedService
    host.removeListener("VauAndroidCallModule", "callJournal")
    call("consumeNativeJournal")
  }

  /** Services built here go, so their static instances don't reach other tests. */
  @After
  fun destroyServices() {
    call("stopCallForegroundService")
    services.forEach { it.destroy() }
  }

  /** Runs the main looper and the audio gate's own thread until both are idle, [ms] later. */
  private fun settle(ms: Long = 0) {
    // The audio thread is found by its name among live threads; first throws if it has not been
    // started yet.
    val gate = (Thread.getAllStackTraces().keys.first { it.name == "VauCallAudio" } as HandlerThread).looper
    // Three rounds, because work run on one looper can post more work to the other.
    repeat(3) { shadowOf(Looper.getMainLooper()).idle(); shadowOf(gate).idle() }
    // Moves the audio thread's clock forward, for example 300 ms to get past the release debounce.
    if (ms > 0) shadowOf(gate).idleFor(ms, TimeUnit.MILLISECONDS)
    shadowOf(Looper.getMainLooper()).idle()
  }

  /**
   * Depth-first in child order, so last() is the last clickable in the view tree.
   */
  private fun clickables(view: View): List<View> =
    (if (view.isClickable) listOf(view) else emptyList()) +
      ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { clickables(group.getChildAt(it)) } } ?: emptyList())

  private fun startedCallService(): CallForegroundService {
    val started = shadowOf(app).nextStartedService
    assertEquals(CallForegroundService::class.java.name, started.component!!.className)
    // Builds the service from the recorded intent and runs onCreate and one onStartCommand with
    // startId 1.
    return Robolectric.buildService(CallForegroundService::class.java, started).create().startCommand(0, 1)
      .also { services += it }.get()
  }

  /**
   * Keeps only this call's native_answer_abandoned entries from what consumeNativeJournal returns.
   */
  private fun abandoned(callUuid: String) =
    @Suppress("UNCHECKED_CAST")
    (call("consumeNativeJournal") as List<Map<String, Any?>>)
      .filter { it["type"] == "native_answer_abandoned" && it["callUuid"] == callUuid }

  /** The `fgs` entry of the native log that [match] picks, once the log's writer thread has it. */
  private fun logged(match: (Map<*, *>) -> Boolean): Map<*, *>? {
    // The log is written on another thread, so this polls up to 100 times, 20 ms apart (about 2
    // s), and gives null if the entry never shows.
    repeat(100) {
      @Suppress("UNCHECKED_CAST")
      (call("readNativeLog", 0, 1000) as List<Map<String, Any?>>)
        .firstOrNull { it["type"] == "fgs" && match(it["data"] as Map<*, *>) }?.let { return it["data"] as Map<*, *> }
      Thread.sleep(20)
    }
    return null
  }

  /**
   * The three settings CallWindow.overLock turns on for API 27 and newer.
   */
  private fun showsOverLock(activity: MainActivity) =
    shadowOf(activity).showWhenLocked && shadowOf(activity).turnScreenOn &&
      activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0

  @Test
  fun answerOnTheScreenRunsTheCallAndAbandonsItWhenNoJsClaimsIt() {
    val callUuid = UUID.randomUUID().toString()
    // A ringing service for the same call, so the answer can be seen to stop it.
    val ring = Robolectric.buildService(IncomingCallService::class.java,
      Intent(app, IncomingCallService::class.java).putExtra(EXTRA_CALL_UUID, callUuid)).create().startCommand(0, 1)
    services += ring
    val screen = Robolectric.buildActivity(IncomingCallActivity::class.java,
      incomingCallActivityIntent(app, callUuid, 7, "Alice", false, null, null, emptyMap())).setup().get()
    call("ackNativeLog", Int.MAX_VALUE) // earlier entries leave the log, so this call's come first
    // The screen's last clickable view is taken as the answer action.
    clickables(screen.window.decorView).last().performClick()
    settle()
    assertTrue(shadowOf(ring.get()).isStoppedBySelf)
    assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.mode)
    // The answer started the service natively, so JS has not claimed it.
    val service = startedCallService()
    assertTrue(CallForegroundService.isActive())
    assertFalse(CallForegroundService.ownedByJs)
    val notification = shadowOf(service).lastForegroundNotification
    assertEquals("Call in progress", notification.extras.getString(Notification.EXTRA_TITLE))
    assertTrue(notification.flags and Notification.FLAG_ONGOING_EVENT != 0)
    assertEquals(mapOf("event" to "start", "service" to "call", "call_uuid" to callUuid, "chat_id" to 7.0, "owner" to "native"),
      logged { it["service"] == "call" && it["call_uuid"] == callUuid })
    // The call shows over the lock screen, but JS never claims the service.
    call("setCallOverLock", true)
    // setCallOverLock takes effect only once the main looper runs.
    shadowOf(Looper.getMainLooper()).idle()
    assertTrue(showsOverLock(main.get()))

    // Nothing is abandoned at 59 s, and one orphan entry appears by 61 s, so the orphan check
    // fires between the two.
    ShadowLooper.idleMainLooper(59, TimeUnit.SECONDS)
    assertEquals(emptyList<Any>(), abandoned(callUuid))
    ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
    assertEquals(mapOf("reason" to "orphan"), abandoned(callUuid).single()["data"])
    // The abandoned answer stops the call service.
    assertEquals(CallForegroundService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    // 300 ms gets past the audio release debounce on the audio thread.
    settle(300)
    assertEquals(AudioManager.MODE_NORMAL, audio.mode)
    assertFalse(shadowOf(main.get()).showWhenLocked || shadowOf(main.get()).turnScreenOn)
    // An abandoned answer also moves the task behind, through CallWindow.clear with moveToBack.
    assertTrue(shadowOf(main.get()).isTaskMovedToBack)
  }

  @Test
  fun aServiceStartedByJsBelongsToJs() {
    val callUuid = UUID.randomUUID().toString()
    // begin records a native start, which startedCallService consumes, so the next recorded start
    // is JS's own.
    CallAnswerSession.begin(app, callUuid, 3)
    startedCallService()
    call("startCallForegroundService", "Bob", 42)
    assertTrue(CallForegroundService.ownedByJs)
    val notification = shadowOf(startedCallService()).lastForegroundNotification
    assertEquals("Bob", notification.extras.getString(Notification.EXTRA_TEXT))
    // Duration 42 s puts the notification's when 42 000 ms back, with 1 s of tolerance for the
    // time the test takes.
    assertEquals(System.currentTimeMillis() - 42_000.0, notification.`when`.toDouble(), 1_000.0)
    assertTrue(notification.extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER))
    // Once JS owns the service, abandoning records nothing and stops nothing.
    call("abandonNativeAnswer")
    assertEquals(emptyList<Any>(), abandoned(callUuid))
    assertNull(shadowOf(app).nextStoppedService)
  }

  @Test
  fun stopCallForegroundServiceStopsItAndEndsJsOwnership() {
    val callUuid = UUID.randomUUID().toString()
    CallAnswerSession.begin(app, callUuid, 3)
    call("startCallForegroundService", "Bob", 0)
    call("stopCallForegroundService")
    assertEquals(CallForegroundService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    // The stop also ends the JS claim, so the next launch decides ownership afresh.
    assertFalse(CallForegroundService.ownedByJs)
    // JS took over the native answer, so its orphan check does not fire after JS ended the call.
    ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS)
    assertEquals(emptyList<Any>(), abandoned(callUuid))
    // A native answer after the stop is watched again.
    val nextCallUuid = UUID.randomUUID().toString()
    // A new native answer after the stop: its orphan check runs again and fires once by 61 s.
    CallAnswerSession.begin(app, nextCallUuid, 3)
    ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS)
    assertEquals(1, abandoned(nextCallUuid).size)
  }

  @Test
  fun setCallOverLockShowsTheCurrentActivityOverTheLockScreenAndClearsIt() {
    val activity = main.get()
    call("setCallOverLock", true)
    // Not yet applied, since the change is posted to the main looper.
    assertFalse(showsOverLock(activity)) // applied on the main looper
    shadowOf(Looper.getMainLooper()).idle()
    assertTrue(showsOverLock(activity))
    call("setCallOverLock", false)
    // clear goes through runOnUiThread, which runs at once on the main thread the test runs on, so
    // no idle is needed here.
    assertFalse(shadowOf(activity).showWhenLocked || shadowOf(activity).turnScreenOn)
    assertEquals(0, activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    // Without moveToBack the task stays in front.
    assertFalse(shadowOf(activity).isTaskMovedToBack)
  }

  @Test
  fun setCallProximityHoldsAndReleasesTheProximityWakeLock() {
    // setWanted returns early unless the proximity level is supported, so the shadow is told it
    // is.
    shadowOf(app.getSystemService(PowerManager::class.java)!!)
      .setIsWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, true)
    call("setCallProximity", true)
    // Reads CallProximityLock's private static wakeLock field.
    val lock = ReflectionHelpers.getStaticField<PowerManager.WakeLock>(CallProximityLock::class.java, "wakeLock")
    assertTrue(lock.isHeld)
    // A second request while the lock is held does nothing; one release then frees it, since
    // reference counting is off.
    call("setCallProximity", true)
    call("setCallProximity", false)
    assertFalse(lock.isHeld)
    // releaseCallAudio also drops it.
    call("setCallProximity", true)
    call("releaseCallAudio")
    assertFalse(lock.isHeld)
  }

  @Test
  fun callAudioIsPreparedAwaitedAndReleased() {
    call("prepareCallAudio")
    // callAsync gives a future; settle runs both loopers so the wait inside it can complete.
    val ready = host.callAsync("VauAndroidCallModule", "awaitCallAudioReady", 500)
    settle()
    @Suppress("UNCHECKED_CAST")
    val result = ready.get(5, TimeUnit.SECONDS) as Map<String, Any?>
    assertEquals(true, result["ready"])
    assertEquals("in_communication", result["mode"])
    // Prepared audio reports communication mode with the microphone not muted.
    assertEquals(false, result["microphoneMute"])
    call("releaseCallAudio")
    settle(300)
    assertEquals(AudioManager.MODE_NORMAL, audio.mode)

    // A prepare within the release's debounce keeps the audio.
    call("prepareCallAudio")
    settle()
    call("releaseCallAudio")
    // A prepare within the debounce cancels the pending release, so after 300 ms the mode is still
    // in communication.
    call("prepareCallAudio")
    settle(300)
    assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.mode)
  }
}
