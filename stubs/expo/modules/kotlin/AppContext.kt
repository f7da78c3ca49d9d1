/*
 * Stand-in for Expo's AppContext: what a module sees of the host.
 */
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import com.facebook.react.ReactHost
import java.io.File

class AppContext internal constructor(internal val host: ReactHost, val reactContext: Context?) {
  @Volatile
  var currentActivity: Activity? = null
    internal set

  val cacheDirectory: File
    get() = reactContext!!.cacheDir
}
