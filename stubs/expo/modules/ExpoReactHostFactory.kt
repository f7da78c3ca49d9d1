/*
 * Stand-in for Expo's React host factory: builds the stand-in host with the app's packages.
 */
package expo.modules

import android.content.Context
import com.facebook.react.ReactHost
import expo.modules.core.interfaces.Package

object ExpoReactHostFactory {
  fun getDefaultReactHost(context: Context, packageList: List<Package>): ReactHost =
    ReactHost(context, packageList)
}
