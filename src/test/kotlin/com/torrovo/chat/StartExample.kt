/*
 * Walks the app's start end to end and prints what each step gives instead of asserting it. The
 * local js helper calls one module function as JavaScript would, turning a thrown exception into
 * "error: message" text and a byte array into hex, so one failure does not end the walk. Last, a
 * data push whose receipt URL points at the local ChatServer goes to the messaging service, and
 * the example prints the requests the server received before stopping it.
 */
package com.torrovo.chat

import android.content.Intent
import chatserver.ChatServer
import com.facebook.react.ReactApplication
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.google.firebase.messaging.RemoteMessage
import expo.modules.splashscreen.SplashScreenManager
import expo.modules.vauandroidcall.VauFirebaseMessagingService
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The start (see README): Android creates MainApplication and launches MainActivity; this example
 * then does JavaScript's part through the host and FCM's part through the messaging service, with
 * the chat-server replacement listening on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
  @Test
  fun start() {
    val server = ChatServer().start()
    val app = RuntimeEnvironment.getApplication()
    println("MainApplication started: release level ${DefaultNewArchitectureEntryPoint.releaseLevel}, " +
      "crash handler ${Thread.getDefaultUncaughtExceptionHandler()?.javaClass?.name}")
    // The launch carries a shortcut id, as a share-suggestion launch does;
    // consumePendingShortcutId is called later to print what the module returns for it.
    val launch = Intent(app, MainActivity::class.java).putExtra(Intent.EXTRA_SHORTCUT_ID, "chat-42")
    val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
    println("MainActivity created: splash registered ${SplashScreenManager.registeredOn?.get() === activity}")

    val host = (app as ReactApplication).reactHost
    fun js(module: String, function: String, vararg args: Any?) {
      val result = try { host.call(module, function, *args) } catch (e: Exception) { "error: ${e.message}" }
      // "%02x" gives two lowercase hex digits per byte, so a 32-byte key prints as 64 characters.
      println("$module.$function -> ${if (result is ByteArray) result.joinToString("") { "%02x".format(it) } else result}")
    }
    js("VauAndroidCallModule", "isSupported")
    js("VauCrashModule", "consumeCrashReports")
    // One iteration and 32 bytes: in pbkdf2Sha256 that is a single block T_1 = U_1, with the
    // repeat loop running zero times.
    js("VauCryptoModule", "pbkdf2Sha256", "passwd".toByteArray(), "salt".toByteArray(), 1, 32)
    // An empty list is the edge case; whatever it throws is printed as error text by js.
    js("VauMediaEditModule", "concatMedia", emptyList<String>())
    js("VauProximityModule", "isHeadphonesConnected")
    js("VauShareSuggestionsModule", "consumePendingShortcutId")

    // A data-only push with a receipt id and a receipt URL on the local server.
    val push = RemoteMessage.Builder("start@fcm").setData(mapOf(
      "action" to "hello", "rcpt" to "r-1", "rcpt_url" to "${server.baseUrl}/push/receipt")).build()
    // The service is created directly and handed the message, as FCM delivery would.
    Robolectric.buildService(VauFirebaseMessagingService::class.java).create().get().onMessageReceived(push)
    // Waits for the first request the server records, then prints it.
    println("chat server received: ${server.awaitRequests(1).joinToString()}")
    server.stop()
  }
}
