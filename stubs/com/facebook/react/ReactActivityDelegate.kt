/*
 * Stand-in for React Native's ReactActivityDelegate: on create it starts the application's React
 * host (which creates the native modules), and it tells the host which activity is resumed.
 */
package com.facebook.react

import android.app.Activity
import android.content.Intent
import android.os.Bundle

open class ReactActivityDelegate(private val activity: Activity?, val mainComponentName: String?) {
  private val host: ReactHost
    get() = (activity!!.application as ReactApplication).reactHost

  open fun onCreate(savedInstanceState: Bundle?) {
    host.start()
  }

  open fun onResume() {
    host.onHostResume(activity)
  }

  open fun onPause() {
    host.onHostPause(activity)
  }

  open fun onDestroy() {
    host.onHostPause(activity)
  }

  open fun onNewIntent(intent: Intent?): Boolean = false
}
