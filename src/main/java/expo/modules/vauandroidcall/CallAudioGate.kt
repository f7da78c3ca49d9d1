/*
 * Switches the device into call audio on a private HandlerThread and hands it back afterwards.
 * prepare and awaitReady run ensure there, which takes transient voice-communication focus,
 * watches for system mic silencing, unmutes and requests MODE_IN_COMMUNICATION. Readiness then
 * comes from the mode listener on API 31+ or from polling on older releases. Waiters queued by
 * awaitReady are completed with a result() snapshot by markReady, by their own timeout or by
 * doRelease. release is gated by prepareGen and a debounced releaseToken; doRelease drops focus
 * and callbacks, restores MODE_NORMAL and starts a token-checked guard that keeps the mode normal
 * for a few seconds.
 */
package expo.modules.vauandroidcall

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.AudioRecordingConfiguration
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import java.util.concurrent.atomic.AtomicInteger

/**
 * Early audio mode management for calls.
 *
 * As soon as an incoming call is being answered, the audio is switched to
 * `MODE_IN_COMMUNICATION` with call audio focus. [release] hands the audio back
 * after a short debounce and then normalizes the mode to `NORMAL`; a new
 * [prepare] in between cancels that release.
 *
 * Callers can wait for readiness via [awaitReady].
 */
object CallAudioGate {
  private const val TAG = "VauAndroidCall"

  /** Debounce between a release request and the actual teardown. */
  private const val RELEASE_DELAY_MS = 250L

  /** How long after a release the mode is kept from going back to
   *  `in_communication`. Afterwards the mode listener is removed. */
  private const val GUARD_WINDOW_MS = 4_000L

  /** How long we actively wait for the mode to read back as `MODE_IN_COMMUNICATION`
   *  before giving up (pre-API-31). */
  private const val READ_BACK_WINDOW_MS = 5_000L

  /** Interval of the guard poll (pre-API-31). */
  private const val GUARD_POLL_MS = 100L

  /** Granularity of the `in_comm` read-back poll (pre-API-31 fallback). */
  private const val READ_BACK_STEP_MS = 25L

  /**
   * Keeps the callback together with its timeout runnable, so markReady and doRelease can cancel
   * the timer when they deliver first.
   */
  private class Waiter(val deliver: (Map<String, Any?>) -> Unit) {
    var timeout: Runnable? = null
  }

  // —— all mutable state lives on `handler` (a single thread).

  private val handler: Handler by lazy {
    // The thread is started on first use and never quit, so every later audio step is serialized
    // on it.
    HandlerThread("VauCallAudio").apply { start() }.looper.let { Handler(it) }
  }

  /** Bumped on prepare and awaitReady; a release only takes effect when no
   *  new prepare came in after it was requested. Atomic because it is bumped
   *  on the caller's thread and read on `handler`. */
  private val prepareGen = AtomicInteger(0)

  /**
   * Cached by the first ensure that obtains it; doRelease does nothing while it is still null.
   */
  private var audioManager: AudioManager? = null

  private var focusRequest: AudioFocusRequest? = null

  private var recordingCallback: AudioManager.AudioRecordingCallback? = null

  /**
   * Held as Any and cast back in removeModeListener; a non-null value makes addModeListener skip
   * registering a second listener.
   */
  @Suppress("DEPRECATION")
  private var modeListener: Any? = null

  /**
   * Set by the ensure that starts a session and cleared only by doRelease; ready can only become
   * true while this is true.
   */
  private var active = false

  /**
   * startedAt and readyAt are elapsedRealtime milliseconds that result() turns into the reported
   * ms.
   */
  private var ready = false
  private var startedAt = 0L
  private var readyAt = 0L

  /**
   * Touched only on handler, so no locking is needed.
   */
  private val waiters = mutableListOf<Waiter>()

  /**
   * ensure increments it too, so a debounced doRelease scheduled before a later ensure sees a
   * changed token and is dropped.
   */
  private var releaseToken = 0

  /** The mode guard only acts as long as its token is still current. */
  private var guardToken = 0

  /**
   * While true after a release, the API 31+ mode listener forces a returning MODE_IN_COMMUNICATION
   * back to normal.
   */
  private var guarding = false

  /** Call the audio is currently prepared for; used in journal entries. */
  private var callUuid: String = ""

  /** OS reports recording as client-silenced (API 29+). */
  private var silenced: Boolean = false

  /**
   * Prepare the audio for an incoming call. The audio work itself runs on
   * `handler`.
   */
  fun prepare(context: Context, callUuid: String? = null) {
    val app = context.applicationContext
    // Bumped before posting, so a release whose generation check has not yet run is cancelled;
    // e.g. release captures 3, this makes it 4, and the release sees 3 != 4 and skips.
    prepareGen.incrementAndGet()
    handler.post { ensure(app, callUuid) }
  }

  /**
   * Prepare the audio and deliver the result via [deliver] once it is ready,
   * or after [timeoutMs] at the latest. Delivers immediately when the audio is
   * already ready.
   */
  fun awaitReady(
      context: Context,
      timeoutMs: Long,
      deliver: (Map<String, Any?>) -> Unit,
  ) {
    val app = context.applicationContext
    prepareGen.incrementAndGet()
    handler.post {
      ensure(app, null)
      // Already ready: the caller is answered at once on the handler thread and no timer is armed.
      if (ready) {
        deliver(result())
        return@post
      }
      val waiter = Waiter(deliver)
      val timer = Runnable {
        // Identity removal protects against duplicate delivery when `ready`
        // and timer fire in the same tick.
        if (waiters.remove(waiter)) waiter.deliver(result())
      }
      waiter.timeout = timer
      waiters.add(waiter)
      // If ensure could not obtain an AudioManager, readiness never arrives and only this timer
      // answers, with ready=false.
      handler.postDelayed(timer, timeoutMs)
    }
  }

  /**
   * Releases a prepared audio state.
   *
   * The release is routed through the main thread onto `handler` and only
   * takes effect when the audio is active and no prepare came in since the
   * release was requested. The teardown itself is debounced by
   * [RELEASE_DELAY_MS].
   */
  fun release() {
    val gen = prepareGen.get()
    // The generation comparison runs only after both hops, so any prepare or awaitReady issued
    // meanwhile cancels this release.
    Handler(Looper.getMainLooper()).post {
      handler.post {
        if (active && gen == prepareGen.get()) {
          // Each increment invalidates the previous debounced teardown, so back-to-back releases
          // tear down once, 250 ms after the last one.
          val token = ++releaseToken
          handler.postDelayed({ if (token == releaseToken) doRelease() }, RELEASE_DELAY_MS)
        }
      }
    }
  }

  private fun ensure(context: Context, uuid: String?) {
    // Cancelling a pending release and the guard first means re-preparing during the 250 ms
    // debounce or the 4 s guard keeps the audio, and the guard stops pushing the mode to normal.
    releaseToken++
    stopGuard()
    // Without an AudioManager, ensure returns here and leaves active false.
    val am =
        audioManager
            ?: ((context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager) ?: return)
                .also { audioManager = it }
    // awaitReady passes null, which keeps the call id from an earlier prepare.
    if (uuid != null) callUuid = uuid
    // Focus and the recording callback are taken once per active period; later ensures skip them.
    if (!active) {
      active = true
      ready = false
      startedAt = SystemClock.elapsedRealtime()
      requestFocus(am)
      registerRecordingCallback(am)
    }
    // Unmute on every ensure, not only when becoming active: the mute can be
    // reset independently of the mode.
    try {
      am.isMicrophoneMute = false
    } catch (e: RuntimeException) {
      Log.w(TAG, "setMicrophoneMute failed", e)
    }
    // Called on every ensure; addModeListener ignores repeats while a listener is registered.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) addModeListener(am)
    if (am.mode == AudioManager.MODE_IN_COMMUNICATION) {
      // The mode is already set (e.g. re-prepare on a warm audio).
      markReady()
    } else {
      // If the mode drifted away while active, readiness is withdrawn so new waiters wait for the
      // next read-back.
      ready = false
      try {
        @Suppress("DEPRECATION") am.setMode(AudioManager.MODE_IN_COMMUNICATION)
      } catch (e: RuntimeException) {
        Log.w(TAG, "setMode failed", e)
      }
      // Pre-API-31: no mode change notification, so we poll the mode back.
      // On API 31+ the mode listener reports readiness.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
        // The deadline is fixed once and each step re-posts 25 ms later, giving roughly 200
        // checks; if it passes, ready stays false and waiters fall back to their timeouts.
        pollReadBack(am, SystemClock.elapsedRealtime() + READ_BACK_WINDOW_MS)
      }
    }
  }

  /** Polls until the mode reads back as `MODE_IN_COMMUNICATION` or the deadline passes. */
  private fun pollReadBack(am: AudioManager, deadline: Long) {
    // Stops once a release has made the audio inactive or once readiness has already been
    // reported.
    if (!active || ready) return
    if (am.mode == AudioManager.MODE_IN_COMMUNICATION) {
      markReady()
      return
    }
    if (SystemClock.elapsedRealtime() < deadline) {
      handler.postDelayed({ pollReadBack(am, deadline) }, READ_BACK_STEP_MS)
    }
  }

  /**
   * Event-driven readiness (API 31+). On a change to `MODE_IN_COMMUNICATION`:
   * - while [active] → ready.
   * - while [guarding] after a release → the mode is set back to `normal`.
   * Callbacks run on `handler`.
   */
  @Suppress("DEPRECATION")
  private fun addModeListener(am: AudioManager) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || modeListener != null) return
    // Other modes are ignored, and a MODE_IN_COMMUNICATION seen while neither active nor guarding
    // is left alone.
    val listener = AudioManager.OnModeChangedListener { mode ->
      if (mode == AudioManager.MODE_IN_COMMUNICATION) {
        if (active) {
          markReady()
        } else if (guarding) {
          restoreNormal(am)
        }
      }
    }
    // The executor reposts to handler, so the callback shares the thread that owns all other
    // state.
    am.addOnModeChangedListener({ handler.post(it) }, listener)
    modeListener = listener
  }

  private fun removeModeListener(am: AudioManager) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return
    (modeListener as? AudioManager.OnModeChangedListener)?.let {
      @Suppress("DEPRECATION") am.removeOnModeChangedListener(it)
    }
    // Cleared even when the cast fails, so a later addModeListener can register again.
    modeListener = null
  }

  /** At most once per [active] period (guards against duplicate mode-listener
   *  callbacks). Delivers synchronously to all current waiters and removes their timeouts. */
  private fun markReady() {
    if (!active || ready) return
    ready = true
    readyAt = SystemClock.elapsedRealtime()
    val r = result()
    for (w in waiters) {
      w.timeout?.let { handler.removeCallbacks(it) }
      w.deliver(r)
    }
    waiters.clear()
  }

  @Suppress("DEPRECATION")
  private fun requestFocus(am: AudioManager) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // Any request still held is abandoned before the field is replaced.
      focusRequest?.let { am.abandonAudioFocusRequest(it) }
      val req =
          AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
              .setAudioAttributes(
                  AudioAttributes.Builder()
                      .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                      .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                      .build(),
              )
              .build()
      focusRequest = req
      // One retry; a refusal is only logged and does not stop the mode switch or readiness.
      val granted = am.requestAudioFocus(req)
      if (granted != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
        val second = am.requestAudioFocus(req)
        if (second != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
          Log.w(TAG, "call audio focus not granted")
        }
      }
    } else {
      // Same single retry for the stream-based API, with no focus-change listener.
      val granted =
          am.requestAudioFocus(
              null,
              AudioManager.STREAM_VOICE_CALL,
              AudioManager.AUDIOFOCUS_GAIN_TRANSIENT,
          )
      if (granted != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
        am.requestAudioFocus(
            null,
            AudioManager.STREAM_VOICE_CALL,
            AudioManager.AUDIOFOCUS_GAIN_TRANSIENT,
        )
      }
    }
  }

  @Suppress("DEPRECATION")
  private fun abandonFocus(am: AudioManager) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      focusRequest?.let { am.abandonAudioFocusRequest(it) }
    } else {
      am.abandonAudioFocus(null)
    }
    focusRequest = null
  }

  private fun registerRecordingCallback(am: AudioManager) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || recordingCallback != null) return
    // Reset so that the first callback reporting silencing produces a journal entry.
    silenced = false
    val cb =
        object : AudioManager.AudioRecordingCallback() {
          override fun onRecordingConfigChanged(configs: MutableList<AudioRecordingConfiguration>) {
            // A single silenced configuration in the list is enough to flag the state.
            val now = configs.any { it.isClientSilenced }
            if (now == silenced) return
            silenced = now
            // Only changes of the silenced state are journalled.
            NativeCallJournal.record(
                "mic_silenced_by_system",
                callUuid,
                mapOf(
                    "silenced" to now,
                    "source" to configs.firstOrNull()?.clientAudioSource,
                ),
            )
          }
        }
    // Callbacks arrive on handler, so silenced and callUuid are read on the owning thread.
    am.registerAudioRecordingCallback(cb, handler)
    recordingCallback = cb
  }

  @Suppress("DEPRECATION")
  private fun doRelease() {
    val am = audioManager ?: return
    // State is cleared before delivering, so waiters get ready=false, an ms measured up to now,
    // and a mode read before restoreNormal runs.
    active = false
    ready = false
    callUuid = ""
    val r = result()
    for (w in waiters) {
      w.timeout?.let { handler.removeCallbacks(it) }
      w.deliver(r)
    }
    waiters.clear()
    recordingCallback?.let { am.unregisterAudioRecordingCallback(it) }
    recordingCallback = null
    abandonFocus(am)
    // The communication-device API exists only from API 31.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      try {
        am.clearCommunicationDevice()
      } catch (e: RuntimeException) {
        Log.w(TAG, "clearCommunicationDevice failed", e)
      }
    }
    // The guard starts right after the mode is restored, covering anything that switches it back
    // shortly afterwards.
    restoreNormal(am)
    startGuard(am)
  }

  @Suppress("DEPRECATION")
  private fun restoreNormal(am: AudioManager) {
    try {
      // Only MODE_IN_COMMUNICATION is changed; ringtone, in_call or other modes are left
      // untouched.
      if (am.mode == AudioManager.MODE_IN_COMMUNICATION) {
        am.mode = AudioManager.MODE_NORMAL
      }
    } catch (e: RuntimeException) {
      Log.w(TAG, "restore mode failed", e)
    }
  }

  /**
   * Mode guard: for [GUARD_WINDOW_MS] after a release, a mode that comes back
   * as `MODE_IN_COMMUNICATION` is set back to `normal`. On API 31+ the mode
   * listener does this while [guarding]; before that it is polled. When the
   * window ends, the mode listener is removed.
   */
  private fun startGuard(am: AudioManager) {
    // A new token invalidates the end timer and the poll of any older guard.
    val token = ++guardToken
    guarding = true
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
      pollGuard(am, token, SystemClock.elapsedRealtime() + GUARD_WINDOW_MS)
    }
    handler.postDelayed(
        {
          // An ensure or a newer guard changes the token, so an expired old window cannot remove a
          // listener a newer session relies on.
          if (token != guardToken) return@postDelayed
          guarding = false
          removeModeListener(am)
        },
        GUARD_WINDOW_MS,
    )
  }

  private fun pollGuard(am: AudioManager, token: Int, deadline: Long) {
    // Also stops as soon as a new session becomes active.
    if (token != guardToken || active) return
    if (SystemClock.elapsedRealtime() >= deadline) return
    restoreNormal(am)
    // At 100 ms steps over the 4 s window, this gives about 40 checks.
    handler.postDelayed({ pollGuard(am, token, deadline) }, GUARD_POLL_MS)
  }

  private fun stopGuard() {
    guardToken++
    guarding = false
  }

  private fun result(): Map<String, Any?> {
    val am = audioManager
    // Once ready, ms is frozen at the time to readiness, e.g. startedAt 1000 and readyAt 1350 give
    // 350.0; otherwise it is the time elapsed so far, and 0.0 before any session.
    val endMs = if (ready) readyAt else SystemClock.elapsedRealtime()
    return mapOf(
        "ready" to ready,
        "mode" to modeName(am?.mode),
        "ms" to if (startedAt > 0) (endMs - startedAt).toDouble() else 0.0,
        "communicationDevice" to communicationDeviceName(am),
        "microphoneMute" to (am?.isMicrophoneMute ?: false),
    )
  }

  private fun modeName(mode: Int?): String =
      when (mode) {
        null -> "unknown"
        AudioManager.MODE_NORMAL -> "normal"
        AudioManager.MODE_RINGTONE -> "ringtone"
        AudioManager.MODE_IN_CALL -> "in_call"
        AudioManager.MODE_IN_COMMUNICATION -> "in_communication"
        AudioManager.MODE_CALL_SCREENING -> "call_screening"
        else -> "mode_$mode"
      }

  /** null on API < 31 (no communication-device API available) or when no
   *  communication device is set. */
  fun communicationDeviceName(am: AudioManager?): String? {
    if (am == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return null
    val dev = am.communicationDevice ?: return null
    // Unlisted device types are reported as type_ followed by the raw number.
    return when (dev.type) {
      AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> "earpiece"
      AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> "speaker"
      AudioDeviceInfo.TYPE_WIRED_HEADSET -> "wired_headset"
      AudioDeviceInfo.TYPE_WIRED_HEADPHONES -> "wired_headphones"
      AudioDeviceInfo.TYPE_BLUETOOTH_SCO -> "bluetooth_sco"
      AudioDeviceInfo.TYPE_BLE_HEADSET -> "ble_headset"
      AudioDeviceInfo.TYPE_USB_HEADSET -> "usb_headset"
      AudioDeviceInfo.TYPE_HEARING_AID -> "hearing_aid"
      else -> "type_${dev.type}"
    }
  }
}
