/*
 * Registers the share-target lifecycle listener with Expo, creating a new instance for each
 * activity context, so that incoming intents reach ShareTargetCenter without changes to app code.
 */
package expo.modules.vausharesuggestions

import android.content.Context
import expo.modules.core.interfaces.Package
import expo.modules.core.interfaces.ReactActivityLifecycleListener

class VauShareSuggestionsPackage : Package {
  // The lifecycle listener captures EXTRA_SHORTCUT_ID from launch and onNewIntent so it
  // can be read later via consumePendingShortcutId().
  override fun createReactActivityLifecycleListeners(
    activityContext: Context
  ): List<ReactActivityLifecycleListener> = listOf(ShareTargetReactActivityLifecycleListener())
}
