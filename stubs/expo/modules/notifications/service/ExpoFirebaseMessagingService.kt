/*
 * Stand-in for expo-notifications' FCM service (the notification runtime cannot run here): it
 * keeps the frames handed to it, where expo-notifications would present them to JavaScript.
 */
package expo.modules.notifications.service

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import java.util.concurrent.CopyOnWriteArrayList

open class ExpoFirebaseMessagingService : FirebaseMessagingService() {
  override fun onMessageReceived(remoteMessage: RemoteMessage) {
    received += remoteMessage
  }

  companion object {
    val received = CopyOnWriteArrayList<RemoteMessage>()
  }
}
