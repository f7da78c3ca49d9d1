/*
 * Bridges JavaScript to native Android call handling: it shows and hides incoming-call
 * notifications, runs the call foreground service, and controls call audio setup, routing, tones
 * and ringback, the proximity lock and lock-screen display. Most functions delegate to
 * collaborators such as CallAudioGate, CallWindow and CallActionCenter. Anything that creates or
 * releases a MediaPlayer or ToneGenerator is posted to the main looper. The ringback and tone
 * players are kept in fields guarded by their own locks, so a start, a stop and a player's error
 * or completion callback can each claim the current instance and release it exactly once. The
 * callAction and callJournal events are forwarded only while JavaScript observes them, via weakly
 * held callbacks.
 */
package expo.modules.vauandroidcall

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.ToneGenerator
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.telecom.TelecomManager
import android.util.Log

import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import java.lang.ref.WeakReference

class VauAndroidCallModule : Module() {
  // Synthetischer Freiton (ToneGenerator) auf dem Telefonstimmen-Stream.
  internal var ringback: ToneGenerator? = null
  // Dateibasierter Freiton (MediaPlayer), siehe startRingbackFile.
  internal var ringbackFilePlayer: MediaPlayer? = null
  // Gemeinsamer Guard fuer ringback und ringbackFilePlayer.
  internal val ringbackLock = Any()
  /**
   * Current file-based tone player; null when idle or when creating the player failed, and
   * replaced on every playTone.
   */
  private var tonePlayer: MediaPlayer? = null
  /**
   * Guards tonePlayer so a swap in startTonePlayer or releaseTonePlayer and a player callback
   * never both release the same instance.
   */
  private val toneLock = Any()

  override fun definition() = ModuleDefinition {
    Name("VauAndroidCallModule")

    Events("callAction", "callJournal")

    // Native-Tagebuch sofort beim Modulstart schreibbar machen.
    OnCreate {
      // Runs before any function is called, so native log writes from the first call onward can
      // succeed.
      NativeLog.warmUp(appContext.reactContext)
    }

    // Beim Abbau des Moduls die Naeherungssperre freigeben.
    OnDestroy {
      // Leaves the proximity lock off when the module goes away, even if releaseCallAudio was
      // never called.
      appContext.reactContext?.let { CallProximityLock.setWanted(it, false) }
    }

    // True only on API 26 and above.
    Function("isSupported") { -> Build.VERSION.SDK_INT >= Build.VERSION_CODES.O }

    /**
     * Native Eingehend-Anzeige ueber IncomingCallNotifier. Ist die App im Vordergrund
     * (CallActionCenter.hostResumed), wird nichts angezeigt und nur ins Native-Tagebuch geschrieben.
     */
    Function("showIncomingCall") { input: ShowIncomingCallInput ->
      val ctx = appContext.reactContext ?: return@Function
      // When the app is in front, no notification is posted and only a log entry records the
      // skipped call.
      if (CallActionCenter.hostResumed) {
        NativeLog.record(ctx, "incoming_skipped", data = HostResumedPayload(input.callUuid))
        return@Function
      }
      IncomingCallNotifier.show(
        ctx,
        input.callUuid,
        input.chatId,
        input.callerName,
        input.video,
        avatarSeed = input.avatarSeed
      )
    }

    Function("hideIncomingCall") { callUuid: String ->
      val ctx = appContext.reactContext ?: return@Function
      IncomingCallNotifier.hide(ctx, callUuid)
    }

    // Vollbild-Intent-Eligibility (Android 14+). Unterhalb von API 34 oder ohne Kontext gilt sie als erteilt.
    Function("canUseFullScreenIntent") { ->
      val ctx = appContext.reactContext
      // Reports true when eligibility cannot be checked: with no context, below API 34, or
      // (further down) when the service lookup returns null.
      if (ctx == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
        true
      } else {
        ctx.getSystemService(NotificationManager::class.java)?.canUseFullScreenIntent() ?: true
      }
    }

    // MIUI/HyperOS-Erkennung (Xiaomi, Redmi, Poco) anhand des Herstellers.
    Function("isXiaomiDevice") { ->
      isXiaomiManufacturer()
    }

    // Oeffnet die passende Einstellungsseite (Vollbild-Intents API 34+, Miui-Editor, App-Info).
    Function("openCallScreenSettings") { ->
      appContext.reactContext?.let { ctx -> openCallScreenSettingsFor(ctx) }
    }

    // Startet den Anruf-Vordergrunddienst.
    Function("startCallForegroundService") { from: String, durationSec: Int ->
      val ctx = appContext.reactContext ?: return@Function
      // Does nothing when there is no React context; the duration is passed through unchanged.
      CallForegroundService.launch(ctx, from, durationSec)
    }

    // Bereitet den Audiomodus fuer ein Gespraech vor (CallAudioGate.prepare).
    Function("prepareCallAudio") { ->
      appContext.reactContext?.let { ctx -> CallAudioGate.prepare(ctx) }
    }

    /**
     * Wartet hoechstens *timeoutMs*, bis das Gespraechs-Audio bereit ist (CallAudioGate.awaitReady).
     * Ohne Kontext wird der Promise mit null aufgeloest.
     */
    AsyncFunction("awaitCallAudioReady") { timeoutMs: Int, promise: Promise ->
      val ctx = appContext.reactContext
      // A missing context resolves to null rather than false, so the caller can tell "not checked"
      // from "not ready".
      if (ctx == null) promise.resolve(null)
      else CallAudioGate.awaitReady(ctx, timeoutMs.toLong(), ResolvePromiseWithMap(promise))
    }

    /**
     * Gibt das Gespraechs-Audio frei (CallAudioGate.release), raeumt das Anruffenster
     * (CallWindow.clear) und gibt die Naeherungssperre frei.
     */
    Function("releaseCallAudio") { ->
      CallAudioGate.release()
      // Order: audio is released first, then the call window is cleared, then the proximity lock
      // is turned off; the last step is skipped without a context.
      CallWindow.clear()
      appContext.reactContext?.let { CallProximityLock.setWanted(it, false) }
    }

    // Naeherungssperre ein- oder ausschalten (CallProximityLock).
    Function("setCallProximity") { armed: Boolean ->
      appContext.reactContext?.let { CallProximityLock.setWanted(it, armed) }
    }

    // Bricht eine native Annahme ab (Ausloeser: JS).
    Function("abandonNativeAnswer") { ->
      appContext.reactContext?.let { ctx ->
        CallAnswerSession.abandon(ctx, "js")
      }
    }

    // Anruf ueber dem Sperrbildschirm anzeigen (auf dem Main-Looper) oder das Anruffenster raeumen.
    Function("setCallOverLock") { show: Boolean ->
      if (!show) {
        CallWindow.clear()
      } else {
        // ShowOverLockRunnable reads whatever activity is current when it runs, which may differ
        // from the one current at call time.
        Handler(Looper.getMainLooper()).post(ShowOverLockRunnable(this@VauAndroidCallModule))
      }
      // Makes the function return Unit in both branches instead of the Boolean from Handler.post.
      Unit
    }

    /**
     * Spielt einen Ton aus einer Datei (toneUri) auf dem Main-Looper ab, mit `loop` in Schleife.
     */
    Function("playTone") { toneUri: String, loop: Boolean ->
      Handler(Looper.getMainLooper()).post {
        // Posted so that every player creation and release runs on the main thread, serialized
        // with stopTone.
        startTonePlayer(toneUri, loop)
      }
    }

    Function("stopTone") {
      Handler(Looper.getMainLooper()).post {
        releaseTonePlayer()
      }
    }

    Function("stopCallForegroundService") { ->
      appContext.reactContext?.let { ctx -> CallForegroundService.stop(ctx) }
    }

    /**
     * Setzt das Kommunikationsgeraet (API 31+). stream: `earpiece` | `speaker` | `bluetooth` | `headset`.
     */
    Function("setCommunicationRoute") { stream: String ->
      val am = appContext.reactContext?.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
      if (am != null) {
        // The route string is checked inside applyCommunicationRoute; unknown values and API
        // levels below 31 are no-ops.
        Handler(Looper.getMainLooper()).post { applyCommunicationRoute(am, stream) }
      }
    }

    Function("startRingback") {
      // ToneGenerator auf dem Main-Looper starten.
      Handler(Looper.getMainLooper()).post { startRingbackSynth() }
    }

    // Dateibasierter Freiton in Endlosschleife; bei Fehlern faellt er auf den synthetischen Freiton zurueck.
    Function("startRingbackFile") { uri: String ->
      Handler(Looper.getMainLooper()).post(StartRingbackFilePlayerRunnable(this@VauAndroidCallModule, uri))
    }

    Function("stopRingback") {
      Handler(Looper.getMainLooper()).post(StopRingbackRunnable(this@VauAndroidCallModule))
    }

    Function("hasActiveCall") {
      val telecomManager =
        appContext.reactContext?.getSystemService(Context.TELECOM_SERVICE)
          as? TelecomManager
        ?: return@Function false
      @Suppress("MissingPermission")
      telecomManager.isInCall
    }

    // Liefert ausstehende Eintraege des nativen Anruf-Journals.
    Function("consumeNativeJournal") {
      NativeCallJournal.consume()
    }

    // Liefert eine beim Start der App hinterlegte Anruf-Aktion.
    Function("consumeLaunchAction") {
      CallActionCenter.consumePending()?.toMap()
    }

    Function("readNativeLog") { fromSeq: Int, limit: Int ->
      NativeLog.read(appContext.reactContext, fromSeq.toLong(), limit)
    }

    Function("ackNativeLog") { seq: Int ->
      NativeLog.ack(appContext.reactContext, seq.toLong())
    }

    // Nur eine schwache Referenz an die Zentralen geben, damit das Modul nicht festgehalten wird.
    OnStartObserving("callAction") {
      // The center holds only this forwarder; once the module is collected, get() returns null and
      // payloads are dropped without being sent.
      CallActionCenter.attach(ForwardCallActionEvent(WeakReference(this@VauAndroidCallModule)))
    }

    OnStopObserving("callAction") {
      // Detach happens only when JavaScript stops listening, so native actions are not sent while
      // nobody observes them.
      CallActionCenter.detach()
    }

    OnStartObserving("callJournal") {
      val reference = WeakReference(this@VauAndroidCallModule)
      NativeCallJournal.attach { payload -> reference.get()?.sendEvent("callJournal", payload) }
    }

    OnStopObserving("callJournal") {
      NativeCallJournal.detach()
    }
  }

  /**
   * Waehlt das erste verfuegbare Kommunikationsgeraet der zur Route passenden Typen (API 31+).
   * Unbekannte Routen werden ignoriert.
   */
  internal fun applyCommunicationRoute(
    am: AudioManager,
    route: String
  ) {
    // availableCommunicationDevices and setCommunicationDevice exist only from API 31, hence the
    // early return.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return
    // List order is priority: for "headset" with only wired headphones and a USB headset attached,
    // the first type has no match, so wired headphones win over USB.
    val types =
      when (route) {
        "speaker" -> listOf(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)
        "earpiece" -> listOf(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE)
        "headset" ->
          listOf(
            AudioDeviceInfo.TYPE_WIRED_HEADSET,
            AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
            AudioDeviceInfo.TYPE_USB_HEADSET
          )
        "bluetooth" -> listOf(AudioDeviceInfo.TYPE_BLUETOOTH_SCO, AudioDeviceInfo.TYPE_BLE_HEADSET)
        else -> return
      }
    try {
      val devices = am.availableCommunicationDevices
      val target =
        types.firstNotNullOfOrNull { type -> devices.firstOrNull { it.type == type } }
      if (target != null) am.setCommunicationDevice(target)
    } catch (e: RuntimeException) {
      Log.w("VauAndroidCall", "setCommunicationDevice failed", e)
    }
  }

  // Startet einen MediaPlayer fuer den Ton; bei Fehlern bleibt tonePlayer leer.
  internal fun startTonePlayer(uri: String, loop: Boolean) {
    // Any previous tone is stopped and released before the new one is created, so playTone always
    // replaces rather than layers.
    releaseTonePlayer()
    val player = MediaPlayer()
    val mp = try {
      player.apply {
        setAudioAttributes(
          AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION_SIGNALLING)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build()
        )
        isLooping = loop
        setDataSource(uri)
        // Playback starts asynchronously once prepared; with loop false, the completion listener
        // below frees the player after one pass.
        setOnPreparedListener { it.start() }
        // Nach einmaligem Abspielen freigeben.
        setOnCompletionListener { mp ->
          if (!mp.isLooping) releaseTonePlayerIf(mp)
        }
        // Fehler beim Abspielen: Player freigeben.
        setOnErrorListener { mp, _, _ ->
          releaseTonePlayerIf(mp)
          // Returning true marks the error as handled, so no completion callback follows it.
          true
        }
        prepareAsync()
      }
    } catch (e: Exception) {
      // Any failure while building or preparing the player releases it and leaves tonePlayer null
      // instead of throwing to JavaScript.
      player.release()
      null
    }
    // Published under the lock only after the player is fully set up.
    synchronized(toneLock) { tonePlayer = mp }
  }

  // Gibt mp nur frei, wenn er noch der aktuelle tonePlayer ist.
  private fun releaseTonePlayerIf(mp: MediaPlayer) {
    synchronized(toneLock) {
      // A callback from a player that is no longer current returns here without touching the newer
      // tonePlayer.
      if (tonePlayer == mp) tonePlayer = null else return
    }
    // Released outside the lock; the field was cleared first, so no other path releases this
    // instance.
    mp.release()
  }

  // Stoppt und gibt den aktuellen tonePlayer frei.
  internal fun releaseTonePlayer() {
    val mp: MediaPlayer?
    synchronized(toneLock) {
      // Taking the player out and clearing the field in one locked step gives this caller sole
      // ownership of the instance.
      mp = tonePlayer
      tonePlayer = null
    }
    if (mp == null) return
    try {
      // stop() can throw in some player states; the exception is swallowed so release() still
      // runs.
      mp.stop()
    } catch (e: IllegalStateException) {
      // stop() im falschen Zustand wird ignoriert.
    }
    mp.release()
  }

  // Startet den synthetischen Freiton; ein vorheriger ToneGenerator wird zuvor freigegeben.
  internal fun startRingbackSynth() = synchronized(ringbackLock) {
    // The whole method holds ringbackLock, so stopRingback cannot interleave between releasing the
    // old generator and storing the new one.
    ringback?.release()
    ringback =
      try {
        // The ToneGenerator constructor throws a RuntimeException when the native generator cannot
        // be created; ringback is then null and no tone plays.
        ToneGenerator(AudioManager.STREAM_VOICE_CALL, RINGBACK_VOLUME).apply {
          startTone(ToneGenerator.TONE_SUP_RINGTONE)
        }
      } catch (e: RuntimeException) {
        // ToneGenerator kann auf manchen Geraeten nicht erzeugt werden.
        null
      }
  }

  // Xiaomi-Erkennung anhand des Herstellers (Xiaomi, Redmi, Poco).
  private fun isXiaomiManufacturer(): Boolean {
    // Case-insensitive substring match, so a manufacturer value in any letter case matches if it
    // contains one of the three names.
    val man = Build.MANUFACTURER.lowercase()
    return man.contains("xiaomi") || man.contains("redmi") || man.contains("poco")
  }

  // Oeffnet der Reihe nach die erste startbare Einstellungsseite.
  private fun openCallScreenSettingsFor(ctx: Context) {
    // (1) Vollbild-Intent-Berechtigung (API 34+).
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      val intent =
        Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT)
          .setData(Uri.fromParts("package", ctx.packageName, null))
          .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      // Each step returns on the first successful start; a failed start falls through to the next
      // option.
      if (tryStartActivity(ctx, intent)) return
    }
    // (2) Xiaomi: Miui-Berechtigungseditor.
    if (isXiaomiManufacturer()) {
      val intent =
        Intent("miui.intent.action.APP_PERM_EDITOR")
          .putExtra("extra_pkgname", ctx.packageName)
          .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      // Reached on API 34+ only when the full-screen-intent page could not be opened.
      if (tryStartActivity(ctx, intent)) return
    }
    // (3) Sonst: App-Info.
    val intent =
      Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        .setData(Uri.fromParts("package", ctx.packageName, null))
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    // Last resort; if this start also fails, nothing happens and no error is reported.
    tryStartActivity(ctx, intent)
  }

  /**
   * Any exception, for example when no activity handles the intent, becomes false so the caller
   * can try the next intent.
   */
  private fun tryStartActivity(ctx: Context, intent: Intent): Boolean =
    try {
      ctx.startActivity(intent)
      true
    } catch (_: Exception) {
      false
    }

  /**
   * RINGBACK_VOLUME is passed to the ToneGenerator constructor as its volume.
   */
  private companion object {
    // Lautstaerke des synthetischen Freitons (0..100).
    const val RINGBACK_VOLUME = 80
  }
}
