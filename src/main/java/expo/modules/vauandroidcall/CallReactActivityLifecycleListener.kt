/*
 * Joins the app's activity to the call code: the host counts as resumed while the activity is, and
 * every launch intent that carries a call action, the launching one and each later one, becomes a
 * CallActionEvent delivered to CallActionCenter. An answer is marked answered, which also stops the
 * ring, and is a duplicate when it was not the first answer of that call.
 */
package expo.modules.vauandroidcall

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import expo.modules.core.interfaces.ReactActivityLifecycleListener

class CallReactActivityLifecycleListener(private val activityContext: Context) : ReactActivityLifecycleListener {
  override fun onCreate(activity: Activity?, savedInstanceState: Bundle?) {
    deliver(activity?.intent)
  }

  override fun onResume(activity: Activity?) {
    CallActionCenter.hostResumed = true
  }

  override fun onPause(activity: Activity?) {
    CallActionCenter.hostResumed = false
  }

  override fun onNewIntent(intent: Intent?): Boolean {
    deliver(intent)
    return false
  }

  // Intents without a call action (a plain launcher start) give no event.
  private fun deliver(intent: Intent?) {
    val event = CallActionEvent.fromIntent(intent) ?: return
    val duplicate = event.action == "answer" && !IncomingCallNotifier.markAnswered(activityContext, event.callUuid)
    CallActionCenter.deliver(event.copy(duplicate = duplicate))
  }
}
