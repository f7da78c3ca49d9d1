/*
 * Keeps the process alive as a foreground service while a call is in progress. The companion's
 * launch starts it either for JS (with the peer shown and the call's running time) or for a
 * native answer (with the call uuid), and stop ends it. ownedByJs tells CallAnswerSession whether
 * JS has claimed the service; the static instance, set in onCreate and cleared in onDestroy,
 * answers isActive.
 */
package expo.modules.vauandroidcall

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

/**
 * Ongoing-call foreground service (phone call type): one silent, ongoing notification with the
 * call's running time.
 */
class CallForegroundService : Service() {
  override fun onBind(intent: Intent?): IBinder? = null

  override fun onCreate() {
    super.onCreate()
    instance = this
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    val callUuid = intent?.getStringExtra(EXTRA_CALL_UUID)
    val chatId = intent?.getIntExtra(EXTRA_CHAT_ID, -1) ?: -1
    val from = intent?.getStringExtra(EXTRA_FROM)
    // A native answer passes no duration, so its chronometer starts now.
    val durationSec = intent?.getIntExtra(EXTRA_DURATION_SEC, 0) ?: 0
    ensureChannel()
    val notification =
      NotificationCompat.Builder(this, CHANNEL_ID)
        .setSmallIcon(notificationSmallIcon(this))
        .setContentTitle(getString(R.string.active_call_title))
        .setContentText(from)
        .setCategory(NotificationCompat.CATEGORY_CALL)
        .setOngoing(true)
        .setWhen(System.currentTimeMillis() - durationSec * 1000L)
        .setUsesChronometer(true)
        .build()
    try {
      // From API 29 the service type is passed explicitly, here as the phone call the manifest declares.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL)
      } else {
        startForeground(NOTIFICATION_ID, notification)
      }
      NativeLog.record(this, "fgs") {
        mapOf("event" to "start", "service" to "call", "call_uuid" to callUuid, "chat_id" to chatId,
          "owner" to if (ownedByJs) "js" else "native")
      }
    } catch (error: RuntimeException) {
      // Without the foreground state the service would not keep the process alive, so it ends.
      Log.w(TAG, "startForeground failed", error)
      recordDenied(this, "start_foreground", callUuid, error)
      stopSelf()
    }
    // START_NOT_STICKY: the system does not restart the call service by itself.
    return Service.START_NOT_STICKY
  }

  override fun onDestroy() {
    if (instance === this) instance = null
    NativeLog.record(this, "fgs") { mapOf("event" to "stop", "service" to "call") }
    super.onDestroy()
  }

  private fun ensureChannel() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
    val manager = getSystemService(NotificationManager::class.java) ?: return
    // Low importance: the ongoing call needs no sound or heads-up.
    if (manager.getNotificationChannel(CHANNEL_ID) == null) {
      manager.createNotificationChannel(
        NotificationChannel(CHANNEL_ID, getString(R.string.active_call_channel_name), NotificationManager.IMPORTANCE_LOW),
      )
    }
  }

  companion object {
    private const val TAG = "VauAndroidCall"
    private const val CHANNEL_ID = "active_calls"
    private const val NOTIFICATION_ID = 7821
    private const val EXTRA_FROM = "vau_call_from"
    private const val EXTRA_DURATION_SEC = "vau_call_duration_sec"

    @Volatile
    private var instance: CallForegroundService? = null

    /**
     * True once JS has started the service; from then on JS alone tends it, until stop. A native
     * launch never takes that claim away.
     */
    @Volatile
    var ownedByJs = false
      private set

    fun isActive(): Boolean = instance != null

    /** Started by JS: JS takes the call over, so the native answer's orphan check stops. */
    fun launch(context: Context, from: String, durationSec: Int) {
      CallAnswerSession.jsTookOver()
      start(context, Intent(context, CallForegroundService::class.java)
        .putExtra(EXTRA_FROM, from).putExtra(EXTRA_DURATION_SEC, durationSec), true, null)
    }

    /** [byJs] false: started by a native answer, which leaves the service to the orphan check. */
    fun launch(context: Context, callUuid: String, chatId: Int, byJs: Boolean) {
      start(context, Intent(context, CallForegroundService::class.java)
        .putExtra(EXTRA_CALL_UUID, callUuid).putExtra(EXTRA_CHAT_ID, chatId), byJs, callUuid)
    }

    private fun start(context: Context, intent: Intent, byJs: Boolean, callUuid: String?) {
      if (byJs) ownedByJs = true
      try {
        ContextCompat.startForegroundService(context, intent)
      } catch (error: RuntimeException) {
        // The system refused the start — only the denial is recorded.
        Log.w(TAG, "CallForegroundService not started", error)
        recordDenied(context, "start_service", callUuid, error)
      }
    }

    /** The `fgs` entry of a start that the system refused at [stage]. */
    private fun recordDenied(context: Context, stage: String, callUuid: String?, error: RuntimeException) {
      val errorText = NativeLog.errorText(error)
      NativeLog.record(context, "fgs") {
        mapOf("event" to "denied", "service" to "call", "stage" to stage, "call_uuid" to callUuid, "error" to errorText)
      }
    }

    /** Ends the service whoever started it; the next launch decides ownership afresh. */
    fun stop(context: Context) {
      ownedByJs = false
      context.stopService(Intent(context, CallForegroundService::class.java))
    }
  }
}
