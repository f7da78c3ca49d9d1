package expo.modules.vausharesuggestions

import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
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
import org.xmlpull.v1.XmlPullParser

@RunWith(RobolectricTestRunner::class)
class VauShareSuggestionsModuleTest {
  /**
   * The host keys modules by the name each module passes to Name, so this must match it or the
   * lookup fails with "no native module".
   */
  private val module = "VauShareSuggestionsModule"
  private val app = RuntimeEnvironment.getApplication()
  /**
   * A getter, so it looks up the application's host on each use rather than once at construction.
   */
  private val host get() = (app as ReactApplication).reactHost
  /**
   * Re-read on every access, so each assertion sees the shortcuts as they stand after the calls
   * before it.
   */
  private val shortcuts get() = app.getSystemService(ShortcutManager::class.java)!!.dynamicShortcuts

  @Test
  fun donatedConversationsBecomeLongLivedShareTargetsUntilDeleted() {
    Robolectric.buildActivity(MainActivity::class.java).setup()
    assertEquals(true, host.call(module, "isSupported"))
    host.call(module, "donateConversation", mapOf("identifier" to "chat-1", "title" to "Alice", "isGroup" to false))
    // This donation has an empty title and the next has no identifier; the single shortcut
    // asserted below shows that neither left a shortcut.
    host.call(module, "donateConversation", mapOf("identifier" to "chat-2", "title" to ""))
    host.call(module, "donateConversation", mapOf("title" to "Nobody"))

    // single() fails the test on zero or on several shortcuts.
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
    // One label, not two, shows that donating chat-1 again replaced its shortcut instead of adding
    // another.
    assertEquals(listOf("Alice B."), shortcuts.map { it.shortLabel.toString() })

    host.call(module, "deleteAllDonations")
    assertTrue(shortcuts.isEmpty())
  }

  @Test
  fun consumePendingShortcutIdReturnsTheIdThatTheLaunchIntentCarriedOnce() {
    val intent = Intent(app, MainActivity::class.java).putExtra(Intent.EXTRA_SHORTCUT_ID, "chat-1")
    Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    assertEquals("chat-1", host.call(module, "consumePendingShortcutId"))
    // Null on the second call shows the id is cleared once it has been read.
    assertNull(host.call(module, "consumePendingShortcutId"))
  }

  @Test
  fun aNewIntentWithAnIdReplacesThePendingOneAndOneWithoutLeavesIt() {
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    controller.newIntent(Intent(app, MainActivity::class.java).putExtra(Intent.EXTRA_SHORTCUT_ID, "chat-1"))
    controller.newIntent(Intent(app, MainActivity::class.java).putExtra(Intent.EXTRA_SHORTCUT_ID, "chat-2"))
    // This intent has no extra, so chat-2 from the intent before stays pending.
    controller.newIntent(Intent(app, MainActivity::class.java))
    assertEquals("chat-2", host.call(module, "consumePendingShortcutId"))
    assertNull(host.call(module, "consumePendingShortcutId"))
  }

  @Test
  fun aShareReachesMainActivityWhoseShareTargetOffersTheDonatedConversations() {
    val share = Intent(Intent.ACTION_SEND).setType("text/plain").setPackage(app.packageName)
    // setPackage limits resolution to this app, and single() also fails if another activity of the
    // app handles a text/plain send.
    assertEquals(MainActivity::class.java.name, app.packageManager.queryIntentActivities(share, 0).single().activityInfo.name)
    val main = app.packageManager.getActivityInfo(ComponentName(app, MainActivity::class.java), PackageManager.GET_META_DATA)
    // The meta-data holds the resource id of the shortcuts XML that declares the share target.
    val xml = app.resources.getXml(main.metaData.getInt("android.app.shortcuts"))
    val target = mutableMapOf<String, String?>()
    // A later share-target or category tag overwrites the earlier value, so the map holds the last
    // of each, and the equality check below demands exactly these two keys.
    while (xml.next() != XmlPullParser.END_DOCUMENT) {
      if (xml.eventType != XmlPullParser.START_TAG) continue
      when (xml.name) {
        "share-target" -> target["targetClass"] = xml.getAttributeValue(ANDROID, "targetClass")
        "category" -> target["category"] = xml.getAttributeValue(ANDROID, "name")
      }
    }
    assertEquals(mapOf("targetClass" to MainActivity::class.java.name, "category" to SHARE_TARGET_CATEGORY), target)

    // Picking a donated conversation in the share sheet hands its id to the running app once.
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    host.call(module, "donateConversation", mapOf("identifier" to "chat-3", "title" to "Cy"))
    // The share copies the text/plain send intent and adds the id of the only shortcut, as picking
    // it in the share sheet would.
    controller.newIntent(Intent(share).putExtra(Intent.EXTRA_TEXT, "hi").putExtra(Intent.EXTRA_SHORTCUT_ID, shortcuts.single().id))
    assertEquals("chat-3", host.call(module, "consumePendingShortcutId"))
    assertNull(host.call(module, "consumePendingShortcutId"))
  }

  private companion object {
    /**
     * Namespace URI of the android: attributes, which getAttributeValue needs to find targetClass
     * and name.
     */
    const val ANDROID = "http://schemas.android.com/apk/res/android"
  }
}
