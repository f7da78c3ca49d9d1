/*
 * Keeps one incoming call alive as a foreground service. The companion's start and stop either
 * hand the call to the running instance on the main thread or launch the service with intent
 * extras, which onStartCommand unpacks into ring. ring tracks which call uuid is ringing and
 * publishes any grant to IncomingCallSignals. It also builds a call-style notification with
 * answer, decline and full-screen intents, and for a new call restarts ringtone, vibration and a
 * 60-second timeout. stopIfMatches tears everything down only for the current uuid. The static
 * instance, set in onCreate and cleared once the service stops, is the shared state the companion
 * reads to pick its path.
 */
package expo.modules.vauandroidcall

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.Person
import androidx.core.content.ContextCompat

/**
 * Foreground service держит входящий звонок: уведомление с full-screen intent,
 * рингтон, вибрация и таймаут звонка.
 */
class IncomingCallService : Service() {
  /**
   * Uuid of the call now ringing. It is compared ignoring case to tell a repeat alert from a new
   * call, and set to null once the call stops so the timeout finds nothing.
   */
  private var ringingCallUuid: String? = null
  private var audioManager: AudioManager? = null
  private var audioFocusRequest: AudioFocusRequest? = null
  /**
   * Player for the looping ringtone, stored before preparation finishes, so stopRinging may meet
   * it unprepared.
   */
  private var mediaPlayer: MediaPlayer? = null
  /**
   * Vibrator that was started, kept only so stopRinging can cancel it.
   */
  private var vibrator: Vibrator? = null

  // Время старта звонка (System.currentTimeMillis), выставляется в ring() для нового звонка.
  private var ringStartedAt: Long = 0
  /**
   * Main-looper handler, so the timeout runs on the same thread as ring and stopIfMatches.
   */
  private val timeoutHandler = Handler(Looper.getMainLooper())
  /**
   * Fires TIMEOUT_MS after a new call starts ringing and stops whichever call is still ringing
   * then, with reason timeout. It reads the field at fire time, so if the call already stopped
   * there is nothing to stop.
   */
  private val timeoutRunnable = Runnable {
    val activeCallUuid = ringingCallUuid
    if (activeCallUuid != null) stopIfMatches(activeCallUuid, reason = "timeout")
  }

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onCreate() {
    super.onCreate()
    // While this is set, the companion's start and stop talk to this object directly instead of
    // sending intents.
    instance = this
    audioManager = getSystemService(AUDIO_SERVICE) as? AudioManager
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // An intent without a call uuid, including a null intent, gives nothing to ring, so the
    // service stops at once.
    val callUuid = intent?.getStringExtra(EXTRA_CALL_UUID) ?: run {
      stopSelf()
      return Service.START_NOT_STICKY
    }

    // A missing chat id becomes -1. A missing video flag becomes false.
    val chatId = intent.getIntExtra(EXTRA_CHAT_ID, -1)
    val callerName = intent.getStringExtra(EXTRA_CALLER_NAME)
    val video = intent.getBooleanExtra(EXTRA_VIDEO, false)
    val grant = intent.getStringExtra(EXTRA_GRANT)
    val apiBase = intent.getStringExtra(EXTRA_API_BASE)
    val avatarSeed = intent.getStringExtra(EXTRA_AVATAR_SEED)
    val accountTags = accountTagsFromBundle(intent.getBundleExtra(EXTRA_ACCOUNT_TAGS))
    ring(callUuid, chatId, callerName, video, grant, apiBase, accountTags, avatarSeed)
    // START_NOT_STICKY: система не перезапускает службу сама
    return Service.START_NOT_STICKY
  }

  override fun onDestroy() {
    // Clears the static only if it still points here, so a newer instance created meanwhile is not
    // erased.
    if (instance === this) instance = null
    // Drops any pending timeout so it cannot fire on a destroyed service.
    timeoutHandler.removeCallbacks(timeoutRunnable)
    stopRinging()
    super.onDestroy()
  }

  private fun ring(
    callUuid: String,
    chatId: Int,
    callerName: String?,
    video: Boolean,
    grant: String?,
    apiBase: String?,
    accountTags: Map<String, String>,
    avatarSeed: String?,
  ) {
    // Повторное WS-оповещение/FCM того же звонка не должно рестартовать
    // таймер и рингтон, а новый звонок обнуляет окно таймаута.
    val isNewCall = !callUuid.equals(ringingCallUuid, ignoreCase = true)
    // Example: a first alert with uuid "A" gives isNewCall true and stamps ringStartedAt. A repeat
    // with "a" matches ignoring case, so the stamp, sound and timer stay as they are and only the
    // notification is rebuilt.
    ringingCallUuid = callUuid
    if (isNewCall) ringStartedAt = System.currentTimeMillis()
    // Only alerts that carry a grant publish one. A later alert without a grant leaves the earlier
    // grant in place.
    if (grant != null) {
      IncomingCallSignals.publishGrant(RingGrant(callUuid, grant, apiBase, accountTags))
    }

    // On API 26 and above the channel must exist before the notification is posted.
    ensureChannel()
    val notification =
      buildNotification(callUuid, chatId, callerName, video, grant, apiBase, accountTags, avatarSeed)
    // Система может запретить запуск FGS — тогда показываем обычное уведомление.
    val foregroundStarted =
      try {
        // From API 29 the service type is passed explicitly, here as media playback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
          startForeground(
            NOTIFICATION_ID,
            notification,
            ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK,
          )
        } else {
          startForeground(NOTIFICATION_ID, notification)
        }
        true
      } catch (error: RuntimeException) {
        // On failure the same notification is posted under the same id, so the call is still shown
        // and the denial is recorded. foregroundStarted then tells the logs which path was taken.
        Log.w(TAG, "startForeground failed, falling back to plain notify", error)
        NotificationManagerCompat.from(this).notify(NOTIFICATION_ID, notification)
        val errorText = NativeLog.errorText(error)
        NativeLog.record(this, "fgs") {
          mapOf("event" to "denied", "service" to "incoming", "stage" to "start_foreground",
            "call_uuid" to callUuid, "error" to errorText)
        }
        false
      }
    // Logging, sound and the timer happen only for a new call. Repeat alerts of the same call only
    // refresh the notification above.
    if (isNewCall) {
      NativeCallJournal.record("incoming_native_shown", callUuid, mapOf("surface" to "notification", "grant" to (grant != null), "fgs" to foregroundStarted))
      if (foregroundStarted) {
        NativeLog.record(applicationContext, "fgs") { mapOf("event" to "start", "service" to "incoming", "call_uuid" to callUuid) }
      }
      NativeLog.record(applicationContext, "incoming_shown") {
        mapOf("call_uuid" to callUuid, "via" to if (grant != null) "fcm" else "ws", "surface" to "notification",
          "full_screen" to NativeLog.fullScreenAllowed(applicationContext),
          "channel_importance" to NativeLog.channelImportance(applicationContext, CHANNEL_ID),
          "fgs" to foregroundStarted)
      }
      // Stopping first releases the previous call's player, vibrator and focus before new ones are
      // created, so two ringtones never overlap.
      stopRinging()
      startRinging()
      // Remove-then-post resets the window, so an earlier call's timer cannot cut the new call
      // short.
      timeoutHandler.removeCallbacks(timeoutRunnable)
      timeoutHandler.postDelayed(timeoutRunnable, TIMEOUT_MS)
    }
  }

  /**
   * Only the current call may stop the service. A stale uuid, or one arriving after the call has
   * stopped, returns without effect.
   */
  private fun stopIfMatches(callUuid: String, reason: String = "hide") {
    if (!callUuid.equals(ringingCallUuid, ignoreCase = true)) return
    NativeLog.record(this, "fgs") {
      mapOf("event" to "stop", "service" to "incoming", "call_uuid" to callUuid, "reason" to reason)
    }
    timeoutHandler.removeCallbacks(timeoutRunnable)
    stopRinging()
    // Cleared before cancel, so the timeout runnable and later repeats see no ringing call.
    ringingCallUuid = null
    // Records the cancellation and invokes the registered listener, if any.
    IncomingCallSignals.cancel(callUuid)
    // Removes the foreground notification. The explicit cancel below also covers the case where
    // startForeground failed and the notification was posted plainly.
    stopForeground(Service.STOP_FOREGROUND_REMOVE)
    NotificationManagerCompat.from(this).cancel(NOTIFICATION_ID)
    // Cleared before onDestroy runs, so a call arriving meanwhile starts a new service instead of
    // ringing on this one, whose onDestroy would silence it.
    if (instance === this) instance = null
    stopSelf()
  }

  private fun startRinging() {
    val audioManager = audioManager ?: return
    // Silent mode gives neither sound nor vibration. Vibrate mode gives vibration only, without
    // audio focus.
    if (audioManager.ringerMode == AudioManager.RINGER_MODE_SILENT) return
    if (audioManager.ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
      startVibration()
      return
    }
    // Focus is requested before the ringtone starts, so other playback is asked to yield while it
    // rings.
    requestAudioFocus()
    startVibration()
    startRingtone()
  }

  private fun stopRinging() {
    // stop can throw when the player is unprepared or already stopped. release runs in either
    // case.
    mediaPlayer?.let {
      try {
        it.stop()
      } catch (_: IllegalStateException) {
        // уже остановлен или prepareAsync ещё не завершился
      }
      it.release()
    }
    mediaPlayer = null
    // Runs whether or not focus or vibration were taken, because absent objects are skipped.
    releaseAudioFocus()
    vibrator?.cancel()
    vibrator = null
  }

  private fun startRingtone() {
    // With no default ringtone set, the call gets vibration only.
    val ringtoneUri = RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE) ?: return
    val player = MediaPlayer()
    try {
      player.setAudioAttributes(
        AudioAttributes.Builder()
          .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
          .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
          .build(),
      )
      player.isLooping = true
      player.setDataSource(this, ringtoneUri)
      // Playback starts from the prepared callback because prepareAsync returns before the player
      // is ready.
      player.setOnPreparedListener { it.start() }
      // On a playback error the player releases itself. It clears the field only if it is still
      // the current player, so a newer player is not dropped.
      player.setOnErrorListener { failedPlayer, _, _ ->
        failedPlayer.release()
        if (mediaPlayer === failedPlayer) mediaPlayer = null
        true
      }
      player.prepareAsync()
      // Stored before preparation completes, so stopRinging can stop and release it at any stage.
      mediaPlayer = player
    } catch (error: Exception) {
      // A player whose setup failed was never stored, so it is released here.
      player.release()
      Log.w(TAG, "ringtone playback failed", error)
    }
  }

  private fun startVibration() {
    // From API 31 the default vibrator comes from VibratorManager, and older versions use the
    // legacy service. If neither yields a vibrator, there is no vibration.
    val vibrator =
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        (getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager)?.defaultVibrator
      } else {
        @Suppress("DEPRECATION")
        getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
      } ?: return
    this.vibrator = vibrator
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // Repeat index 0 loops the whole pattern (no delay, 1000 ms on, 1000 ms off) until
      // stopRinging cancels it.
      vibrator.vibrate(VibrationEffect.createWaveform(VIBRATE_PATTERN, 0))
    } else {
      @Suppress("DEPRECATION")
      vibrator.vibrate(VIBRATE_PATTERN, 0)
    }
  }

  private fun requestAudioFocus() {
    val audioManager = audioManager ?: return
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // The request object is kept because abandoning focus on API 26 and above needs the same
      // instance.
      val request =
        AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
          .setAudioAttributes(
            AudioAttributes.Builder()
              .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
              .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
              .build(),
          )
          .build()
      audioFocusRequest = request
      audioManager.requestAudioFocus(request)
    } else {
      @Suppress("DEPRECATION")
      audioManager.requestAudioFocus(null, AudioManager.STREAM_RING, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
    }
  }

  private fun releaseAudioFocus() {
    val audioManager = audioManager ?: return
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      audioFocusRequest?.let { audioManager.abandonAudioFocusRequest(it) }
    } else {
      @Suppress("DEPRECATION")
      audioManager.abandonAudioFocus(null)
    }
    // Cleared so a second release does nothing.
    audioFocusRequest = null
  }

  private fun buildNotification(
    callUuid: String,
    chatId: Int,
    callerName: String?,
    video: Boolean,
    grant: String?,
    apiBase: String?,
    accountTags: Map<String, String>,
    avatarSeed: String?,
  ): Notification {
    // A blank or missing caller name falls back to the audio or video title string.
    val title = callerName?.takeIf(String::isNotBlank) ?: getString(
      if (video) R.string.incoming_call_title_video else R.string.incoming_call_title_audio,
    )
    val smallIcon = notificationSmallIcon(this)
    // Update-current lets a repeat alert replace the extras of an existing PendingIntent with the
    // same request code. Immutable keeps them from being filled in by others.
    val contentFlags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    // ringStartedAt is read after ring has stamped it, so the screen gets the start time of this
    // call, not a previous one.
    val openIntent = incomingCallActivityIntent(
      this,
      callUuid,
      chatId,
      title,
      video,
      grant,
      apiBase,
      accountTags,
      avatarSeed,
      ringStartedAt,
    )
    // Distinct request codes keep open, answer and decline from collapsing into one PendingIntent,
    // so each keeps its own target and extras.
    val fullScreenIntent = PendingIntent.getActivity(this, REQUEST_OPEN, openIntent, contentFlags)
    val answerIntent = PendingIntent.getActivity(
      this,
      REQUEST_ANSWER,
      buildCallLaunchIntent(this, "answer", callUuid, chatId, grant, accountTags, video, callerName, avatarSeed, ringStartedAt),
      contentFlags,
    )
    val declineIntent =
      if (grant != null && apiBase != null && isHttpsApiBase(apiBase)) {
        PendingIntent.getBroadcast(
          this,
          REQUEST_DECLINE,
          buildDeclineBroadcastIntent(this, callUuid, chatId, grant, apiBase),
          contentFlags,
        )
      } else {
        // Без grant или https-адреса API отклоняем через приложение.
        PendingIntent.getActivity(
          this,
          REQUEST_DECLINE,
          buildCallLaunchIntent(this, "decline", callUuid, chatId, grant, accountTags, video, callerName, avatarSeed, ringStartedAt),
          contentFlags,
        )
      }
    val person =
      Person.Builder()
        .setName(title)
        .setIcon(avatarIcon(PERSON_ICON_SIZE_PX, avatarColor(avatarSeed ?: chatId.toString()), avatarInitial(title)))
        .build()
    // The notification carries its own timeout equal to the service timer, so it is removed even
    // if the service has not stopped it.
    val builder =
      NotificationCompat.Builder(this, CHANNEL_ID)
        .setSmallIcon(smallIcon)
        .setContentTitle(title)
        .setContentText(
          getString(
            if (video) R.string.incoming_call_title_video else R.string.incoming_call_title_audio,
          ),
        )
        .setCategory(NotificationCompat.CATEGORY_CALL)
        .setPriority(NotificationCompat.PRIORITY_MAX)
        .setOngoing(true)
        .setAutoCancel(false)
        .setTimeoutAfter(TIMEOUT_MS)
        .setFullScreenIntent(fullScreenIntent, true)
        .setContentIntent(fullScreenIntent)

    // CallStyle places the decline and answer actions on the notification.
    return builder.setStyle(
      NotificationCompat.CallStyle.forIncomingCall(person, declineIntent, answerIntent)
        .setIsVideo(video),
    ).build()
  }

  private fun ensureChannel() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
    val manager = getSystemService(NotificationManager::class.java) ?: return
    // Deleting the former channel on every call has no effect once it is gone.
    manager.deleteNotificationChannel(OLD_CHANNEL_ID)
    // Created only once. A channel's importance and sound cannot be changed later by the app, so
    // an existing channel is left as is.
    if (manager.getNotificationChannel(CHANNEL_ID) == null) {
      val channel =
        NotificationChannel(
          CHANNEL_ID,
          getString(R.string.incoming_call_channel_name),
          NotificationManager.IMPORTANCE_HIGH,
        )
      // Channel sound and vibration are off because the service plays the ringtone and vibration
      // itself, following the ringer mode.
      channel.setSound(null, null)
      channel.enableVibration(false)
      channel.lockscreenVisibility = NotificationCompat.VISIBILITY_PUBLIC
      manager.createNotificationChannel(channel)
    }
  }

  companion object {
    private const val TAG = "VauAndroidCall"
    private const val CHANNEL_ID = "incoming_calls_v2"
    // прежний канал, удаляется при создании нового
    private const val OLD_CHANNEL_ID = "incoming_calls"
    private const val NOTIFICATION_ID = 7820
    private const val REQUEST_OPEN = 100
    private const val REQUEST_ANSWER = 101
    private const val REQUEST_DECLINE = 102
    /**
     * Shared by the handler timeout and the notification's setTimeoutAfter.
     */
    private const val TIMEOUT_MS = 60_000L
    private val VIBRATE_PATTERN = longArrayOf(0, 1000, 1000)
    // размер иконки собеседника в пикселях
    private const val PERSON_ICON_SIZE_PX = 192
    /**
     * Volatile because the companion reads it from any thread while the service sets it on the
     * main thread.
     */
    @Volatile
    private var instance: IncomingCallService? = null

    /**
     * True while a service object rings or shows a call, until stopIfMatches stops it.
     */
    fun isShowing(): Boolean = instance != null

    fun start(
      context: Context,
      callUuid: String,
      chatId: Int,
      callerName: String?,
      video: Boolean,
      grant: String?,
      apiBase: String?,
      accountTags: Map<String, String>,
      avatarSeed: String? = null,
    ) {
      val activeService = instance
      // With a live instance, ring is posted to the main thread, where the timeout also runs.
      if (activeService != null) {
        // Уже звоним: обновляем службу на месте, без повторного startForegroundService().
        Handler(Looper.getMainLooper()).post {
          activeService.ring(
            callUuid,
            chatId,
            callerName,
            video,
            grant,
            apiBase,
            accountTags,
            avatarSeed,
          )
        }
        return
      }

      // Null optional values are left out of the extras. Tags go as a string Bundle only when
      // non-empty.
      val intent = Intent(context, IncomingCallService::class.java)
      intent.putExtra(EXTRA_CALL_UUID, callUuid)
      intent.putExtra(EXTRA_CHAT_ID, chatId)
      intent.putExtra(EXTRA_CALLER_NAME, callerName)
      intent.putExtra(EXTRA_VIDEO, video)
      if (grant != null) intent.putExtra(EXTRA_GRANT, grant)
      if (apiBase != null) intent.putExtra(EXTRA_API_BASE, apiBase)
      if (avatarSeed != null) intent.putExtra(EXTRA_AVATAR_SEED, avatarSeed)
      if (accountTags.isNotEmpty()) {
        val tagsBundle = Bundle()
        accountTags.forEach { (key, value) -> tagsBundle.putString(key, value) }
        intent.putExtra(EXTRA_ACCOUNT_TAGS, tagsBundle)
      }
      try {
        // A service started this way must call startForeground soon. ring does so and falls back
        // to a plain notification if that is refused.
        ContextCompat.startForegroundService(context, intent)
      } catch (error: RuntimeException) {
        // Запуск службы запрещён системой — только записываем отказ.
        Log.w(TAG, "IncomingCallService not started", error)
        val errorText = NativeLog.errorText(error)
        NativeLog.record(context, "fgs") {
          mapOf("event" to "denied", "service" to "incoming", "stage" to "start_service",
            "call_uuid" to callUuid, "error" to errorText)
        }
      }
    }

    /**
     * With a live service, the uuid is matched against the ringing call on the main thread.
     */
    fun stop(context: Context, callUuid: String) {
      val activeService = instance
      if (activeService != null) {
        Handler(Looper.getMainLooper()).post { activeService.stopIfMatches(callUuid) }
        return
      }
      // Службы нет — гасим уведомление по id и запоминаем отмену.
      NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID)
      IncomingCallSignals.cancel(callUuid)
    }
  }
}
