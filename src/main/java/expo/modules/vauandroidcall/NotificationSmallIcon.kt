/*
 * Small icon of the call notifications (ringing and ongoing call).
 */
package expo.modules.vauandroidcall

import android.content.Context

/** The app's own icon, or the answer glyph when the manifest names none. */
internal fun notificationSmallIcon(context: Context): Int =
  context.applicationInfo.icon.takeIf { it != 0 } ?: R.drawable.ic_incoming_answer
