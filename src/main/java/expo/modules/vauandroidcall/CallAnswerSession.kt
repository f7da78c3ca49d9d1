/*
 * Drives the native side of answering a call: begin primes audio through CallAudioGate, launches
 * CallForegroundService and posts a delayed orphan check on the main looper. jsTookOver only
 * cancels that check. abandon, called directly or by the check, journals the event and tears down
 * the service, the audio and the window. The check uses the context and call id that begin stored,
 * so without a prior begin it does nothing.
 */
package expo.modules.vauandroidcall

import android.app.KeyguardManager
import android.content.Context
import android.os.Handler
import android.os.Looper

/**
 * Tracks the native answer window.
 *
 * Answering has two halves: native (audio primed + a foreground service) and
 * JS. The foreground service keeps the process alive until JS has finished
 * setting up.
 *
 * The window's end is defined explicitly instead of living "until someone
 * remembers to clean up":
 *
 *  - JS takes over → it owns its own life cycle, this only stops watching
 *    ([jsTookOver]).
 *  - JS never shows up within [ORPHAN_MS] → the service is orphaned and is
 *    torn down ([abandon], reason `orphan`).
 *
 * Abandoning is recorded in the native journal.
 */
object CallAnswerSession {

  /** How long the foreground service may stand without a JS claim. */
  private const val ORPHAN_MS = 60_000L

  /** Longest a push offer is treated as live. */
  private const val STALE_MS = 120_000L

  private val main = Handler(Looper.getMainLooper())

  @Volatile private var appContext: Context? = null

  @Volatile private var lastCallUuid: String = ""

  private val orphanCheck = Runnable {
    appContext?.let { abandon(it, "orphan") }
  }

  fun isStale(issuedAt: Long?): Boolean {
    // A missing or non-positive timestamp never counts as stale; e.g. an offer issued 120001 ms
    // ago is stale, while one issued exactly 120000 ms ago is not.
    if (issuedAt == null || issuedAt <= 0) return false
    return System.currentTimeMillis() - issuedAt > STALE_MS
  }

  /**
   * Start the answer window: audio priming and the foreground service that
   * keeps the process alive until JS takes over. Unless JS already owns the
   * service, the orphan check is armed.
   */
  fun begin(context: Context, callUuid: String, chatId: Int) {
    val app = context.applicationContext
    appContext = app
    lastCallUuid = callUuid
    CallAudioGate.prepare(app, callUuid)
    CallForegroundService.launch(app, callUuid, chatId, false)
    // Cancelling first makes a repeated begin restart the 60 s window rather than queue a second
    // check.
    main.removeCallbacks(orphanCheck)
    if (!CallForegroundService.ownedByJs) {
      main.postDelayed(orphanCheck, ORPHAN_MS)
    }
  }

  /** JS took over — stop watching, do not touch anything. */
  fun jsTookOver() {
    main.removeCallbacks(orphanCheck)
  }

  /**
   * Native answer without JS confirmation. Only journalled and cleaned up when
   * no JS is on board — a JS-owned service is tended exclusively by JS.
   */
  fun abandon(context: Context, reason: String) {
    main.removeCallbacks(orphanCheck)
    // The pending check is cancelled before this test, so a JS-owned service is left running and
    // no longer watched.
    if (CallForegroundService.ownedByJs) return
    NativeCallJournal.record("native_answer_abandoned", lastCallUuid, mapOf("reason" to reason))
    val app = context.applicationContext
    CallForegroundService.stop(app)
    CallAudioGate.release()
    CallWindow.clear(true)
  }

  fun keyguardLocked(context: Context): Boolean {
    val km = context.getSystemService(Context.KEYGUARD_SERVICE) as? KeyguardManager
    // A missing keyguard service yields false.
    return km?.isKeyguardLocked == true
  }
}
