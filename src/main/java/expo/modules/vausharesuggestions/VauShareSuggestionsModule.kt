/*
 * Lets JavaScript publish conversations as long-lived dynamic shortcuts in the share-target
 * category, clear them, and collect the shortcut id that ShareTargetCenter recorded after the user
 * picked one. donateConversation validates its input, then pushShortcut builds the icon, intent
 * and shortcut and pushes it.
 */
package expo.modules.vausharesuggestions

import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class VauShareSuggestionsModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("VauShareSuggestionsModule")

    Function("isSupported") { true }

    Function("donateConversation") { input: DonateConversationInput ->
      val ctx = appContext.reactContext ?: return@Function
      // An empty identifier or title publishes nothing, since either would leave the shortcut
      // without an id or a label.
      if (input.identifier.isEmpty() || input.title.isEmpty()) return@Function
      pushShortcut(ctx, input.identifier, input.title, input.avatarPath)
    }

    Function("deleteAllDonations") {
      appContext.reactContext?.let { ctx ->
        try {
          // Removes every dynamic shortcut of the app, donated or not; any failure is swallowed.
          ShortcutManagerCompat.removeAllDynamicShortcuts(ctx)
        } catch (_: Exception) {
          // ignore
        }
      }
    }

    Function("consumePendingShortcutId") { ShareTargetCenter.consumePending() }
  }

  private fun pushShortcut(
    context: Context,
    identifier: String,
    title: String,
    avatarPath: String?,
  ) {
    // Falls back to the app icon when no avatar can be loaded
    val icon: IconCompat =
      avatarPath?.let { BitmapFactory.decodeFile(it) }
        ?.let { IconCompat.createWithBitmap(it) }
        ?: IconCompat.createWithResource(context, context.applicationInfo.icon)

    // Only the package is set; the conversation is identified by the shortcut id, not by intent
    // data.
    val intent: Intent =
      Intent(Intent.ACTION_VIEW).setPackage(context.packageName)

    val shortcut =
      ShortcutInfoCompat.Builder(context, identifier)
        .setShortLabel(title)
        .setLongLabel(title)
        .setIcon(icon)
        .setCategories(
          setOf(SHARE_TARGET_CATEGORY)
        )
        .setIntent(intent)
        .setLongLived(true)
        .build()

    try {
      // Pushing an existing identifier updates that shortcut, so donating the same conversation
      // again replaces it.
      ShortcutManagerCompat.pushDynamicShortcut(context, shortcut)
    } catch (_: Exception) {
      // ignore
    }
  }
}

/**
 * Category string that VauShareSuggestionsModule tags every donated shortcut with.
 */
const val SHARE_TARGET_CATEGORY = "expo.modules.vausharesuggestions.CHAT"
