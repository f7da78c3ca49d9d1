/*
 * Holds the shortcut id from the latest intent that carried one, until JavaScript reads it once.
 */
package expo.modules.vausharesuggestions

import android.content.Intent

object ShareTargetCenter {
  private var pending: String? = null

  fun capture(intent: Intent?) {
    intent ?: return
    intent.getStringExtra(Intent.EXTRA_SHORTCUT_ID)?.let { pending = it }
  }

  /**
   * Returns the id and clears it, so a second call gives null.
   */
  fun consumePending(): String? = pending.also { pending = null }
}
