/*
 * Exercises the crash module through the React host. It covers Java crashes caught by the default
 * uncaught-exception handler the app installs on start, and process exits the ActivityManager
 * records between starts. The companion puts in a handler that only counts report files, so the
 * app's handler chains to it instead of to one that ends the test process, and the count shows
 * whether the report was saved before chaining. Results are read back with consume functions; a
 * second read that comes back empty shows each item is handed out once. Further calls to onCreate
 * stand for later starts of the app.
 */
package expo.modules.vaucrash

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import com.facebook.react.ReactApplication
import com.torrovo.chat.MainActivity
import java.io.File
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder

@RunWith(RobolectricTestRunner::class)
class VauCrashModuleTest {
  companion object {
    /**
     * Kept so the JVM's previous default handler is put back once the whole class has run.
     */
    private var original: Thread.UncaughtExceptionHandler? = null

    /** Report files present when the handler before the app's one ran, per crash it was handed. */
    val reportsSeenByPrevious = ArrayList<Int>()

    /** Stands where the platform's killing handler would be, below the one that each app start installs. */
    private val harmless = Thread.UncaughtExceptionHandler { _, _ ->
      reportsSeenByPrevious += File(RuntimeEnvironment.getApplication().filesDir, "vau-crash").list()!!.size
    }

    @BeforeClass @JvmStatic
    fun setHarmlessHandler() {
      original = Thread.getDefaultUncaughtExceptionHandler()
      Thread.setDefaultUncaughtExceptionHandler(harmless)
    }

    @AfterClass @JvmStatic
    fun restoreHandler() = Thread.setDefaultUncaughtExceptionHandler(original)
  }

  private val module = "VauCrashModule"
  private val app = RuntimeEnvironment.getApplication()
  private val host get() = (app as ReactApplication).reactHost
  private val crashHandler = Thread.getDefaultUncaughtExceptionHandler()!!

  @After
  fun dropThisStartsHandler() = Thread.setDefaultUncaughtExceptionHandler(harmless)

  @Suppress("UNCHECKED_CAST")
  private fun consume(function: String) = host.call(module, function) as List<Map<String, Any?>>

  @Test
  fun aCrashCaughtByTheHandlerThatTheStartInstalledIsReportedOnce() {
    Robolectric.buildActivity(MainActivity::class.java).setup()
    // Called directly instead of throwing, so the test thread survives and can read the report
    // back.
    crashHandler.uncaughtException(Thread.currentThread(), IllegalStateException("boom"))

    val report = consume("consumeCrashReports").single()
    assertEquals("java", report["kind"])
    assertEquals("java.lang.IllegalStateException: boom", report["message"])
    // The exception was created inside this test method, so its name appears in the saved stack.
    assertTrue((report["stack"] as String).contains("aCrashCaughtByTheHandlerThatTheStartInstalledIsReportedOnce"))
    assertEquals("1.0 (1)", report["appVersion"])
    assertTrue(report["ts"] as Long > 0)
    // The first consume removed the report, so a second consume finds nothing.
    assertEquals(emptyList<Any>(), consume("consumeCrashReports"))
  }

  @Test
  fun theHandlerSavesBeforeChainingCapsTheMessageAndBadFilesAreDropped() {
    Robolectric.buildActivity(MainActivity::class.java).setup()
    reportsSeenByPrevious.clear()
    crashHandler.uncaughtException(Thread.currentThread(), RuntimeException("x".repeat(600)))
    // listOf(1): when the chained handler ran, exactly one report file already existed, so saving
    // comes before chaining.
    assertEquals(listOf(1), reportsSeenByPrevious)

    // A malformed file sits next to the valid report. consume returns only the valid one, and the
    // empty directory afterwards shows the bad file was deleted as well.
    File(app.filesDir, "vau-crash/java-1-1.json").writeText("{not json")
    val report = consume("consumeCrashReports").single()
    // "java.lang.RuntimeException: " followed by 600 x's is cut to 500 characters in total.
    assertEquals(500, (report["message"] as String).length)
    assertTrue(File(app.filesDir, "vau-crash").list()!!.isEmpty())

    // Out of memory again while the report is built: no report, but the handler below still runs.
    reportsSeenByPrevious.clear()
    // The message getter throws a second OutOfMemoryError, so building the report fails. listOf(0)
    // shows the next handler still ran, with no file saved.
    crashHandler.uncaughtException(Thread.currentThread(), object : OutOfMemoryError() {
      override val message: String get() = throw OutOfMemoryError()
    })
    assertEquals(listOf(0), reportsSeenByPrevious)
  }

  /**
   * Status, importance, pss and rss are fixed, and the description carries the timestamp, so
   * exitMap can rebuild the exact map the module should return.
   */
  private fun exit(timestamp: Long, reason: Int, trace: String = "") =
    shadowOf(app.getSystemService(ActivityManager::class.java)).addApplicationExitInfo(
      ApplicationExitInfoBuilder.newBuilder()
        .setTimestamp(timestamp).setReason(reason).setStatus(6).setImportance(100)
        .setDescription("exit $timestamp").setPss(10).setRss(20).setTraceInputStream(trace.byteInputStream())
        .build()
    )

  /**
   * pss and rss are Longs here, while reason, status and importance stay Ints, and assertEquals
   * compares those types exactly.
   */
  private fun exitMap(timestamp: Long, reason: Int) = mapOf(
    "reason" to reason, "status" to 6, "importance" to 100, "description" to "exit $timestamp",
    "timestamp" to timestamp, "pss" to 10L, "rss" to 20L,
  )

  @Test
  fun processExitsRecordedSinceTheLastStartAreReturnedOnce() {
    exit(1_000, ApplicationExitInfo.REASON_CRASH_NATIVE, trace = "native trace")
    exit(2_000, ApplicationExitInfo.REASON_USER_REQUESTED)
    // A second onCreate reads the exits recorded before it; the activity is then set up so the
    // React host is ready.
    app.onCreate() // the next start
    Robolectric.buildActivity(MainActivity::class.java).setup()

    // Both exits come back, oldest timestamp first.
    assertEquals(
      listOf(exitMap(1_000, ApplicationExitInfo.REASON_CRASH_NATIVE), exitMap(2_000, ApplicationExitInfo.REASON_USER_REQUESTED)),
      consume("consumeProcessExits"),
    )
    assertEquals(emptyList<Any>(), consume("consumeProcessExits"))
    // The native crash among them also became a crash report, with its trace.
    val report = consume("consumeCrashReports").single()
    assertEquals("native", report["kind"])
    // The message is built from the exit's reason code and its description, "exit 1000".
    assertEquals("ApplicationExitInfo: reason=${ApplicationExitInfo.REASON_CRASH_NATIVE} description=exit 1000", report["message"])
    assertEquals("native trace", report["stack"])

    // Another start with no new exits leaves both consume functions empty, so only exits newer
    // than the last start count.
    app.onCreate() // nothing new since
    assertEquals(emptyList<Any>(), consume("consumeProcessExits"))
    assertEquals(emptyList<Any>(), consume("consumeCrashReports"))
  }

  @Test
  fun theFirstStartOnlySetsTheWatermark() {
    // Clearing the module's preferences makes the next onCreate look like a first start. The exit
    // at 1 000 is recorded before it and is not reported; the ANR at 2 000 is.
    app.getSharedPreferences("vau_crash_store", Context.MODE_PRIVATE).edit().clear().commit()
    exit(1_000, ApplicationExitInfo.REASON_EXIT_SELF)
    app.onCreate() // as if the app's first start
    exit(2_000, ApplicationExitInfo.REASON_ANR)
    app.onCreate()
    Robolectric.buildActivity(MainActivity::class.java).setup()

    assertEquals(listOf(exitMap(2_000, ApplicationExitInfo.REASON_ANR)), consume("consumeProcessExits"))
    // The ANR among the exits also becomes a crash report, of kind "anr".
    assertEquals(listOf("anr"), consume("consumeCrashReports").map { it["kind"] })
  }
}
