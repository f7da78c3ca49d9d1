package expo.modules.vausharesuggestions

import android.content.Intent
import android.content.pm.ShortcutManager
import com.facebook.react.ReactApplication
import com.torrovo.chat.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class VauShareSuggestionsModuleTest {
  private val module = "VauShareSuggestionsModule"
  private val app = RuntimeEnvironment.getApplication()
  private val host get() = (app as ReactApplication).reactHost
  private val shortcuts get() = app.getSystemService(ShortcutManager::class.java)!!.dynamicShortcuts

  @Test
  fun donatedConversationsBecomeLongLivedShareTargetsUntilDeleted() {
    Robolectric.buildActivity(MainActivity::class.java).setup()
    assertEquals(true, host.call(module, "isSupported"))
    host.call(module, "donateConversation", mapOf("identifier" to "chat-1", "title" to "Alice", "isGroup" to false))
    host.call(module, "donateConversation", mapOf("identifier" to "chat-2", "title" to ""))
    host.call(module, "donateConversation", mapOf("title" to "Nobody"))

    val shortcut = shortcuts.single()
    assertEquals("chat-1", shortcut.id)
    assertEquals("Alice", shortcut.shortLabel.toString())
    assertEquals("Alice", shortcut.longLabel.toString())
    assertTrue(shortcut.isLongLived)
    assertEquals(setOf(SHARE_TARGET_CATEGORY), shortcut.categories)
    assertEquals(Intent.ACTION_VIEW, shortcut.intent!!.action)
    assertEquals(app.packageName, shortcut.intent!!.`package`)

    // The same conversation donated again replaces its shortcut.
    host.call(module, "donateConversation", mapOf("identifier" to "chat-1", "title" to "Alice B.", "isGroup" to true))
    assertEquals(listOf("Alice B."), shortcuts.map { it.shortLabel.toString() })

    host.call(module, "deleteAllDonations")
    assertTrue(shortcuts.isEmpty())
  }

  @Test
  fun consumePendingShortcutIdReturnsTheIdThatTheLaunchIntentCarriedOnce() {
    val intent = Intent(app, MainActivity::class.java).putExtra(Intent.EXTRA_SHORTCUT_ID, "chat-1")
    Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    assertEquals("chat-1", host.call(module, "consumePendingShortcutId"))
    assertNull(host.call(module, "consumePendingShortcutId"))
  }

  @Test
  fun aNewIntentWithAnIdReplacesThePendingOneAndOneWithoutLeavesIt() {
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    controller.newIntent(Intent(app, MainActivity::class.java).putExtra(Intent.EXTRA_SHORTCUT_ID, "chat-1"))
    controller.newIntent(Intent(app, MainActivity::class.java).putExtra(Intent.EXTRA_SHORTCUT_ID, "chat-2"))
    controller.newIntent(Intent(app, MainActivity::class.java))
    assertEquals("chat-2", host.call(module, "consumePendingShortcutId"))
    assertNull(host.call(module, "consumePendingShortcutId"))
  }
}
