package expo.modules.vauandroidcall

import android.content.Context
import android.content.Intent
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.ToneGenerator
import android.provider.Settings
import android.telecom.TelecomManager
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.torrovo.chat.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo
import org.robolectric.shadows.ShadowMediaPlayer.State
import org.robolectric.shadows.ShadowToneGenerator
import org.robolectric.shadows.util.DataSource

/** The call module's tones, ringback, audio route, device checks and settings page. */
@RunWith(RobolectricTestRunner::class)
class CallControlsTest {
  private lateinit var host: ReactHost
  private val players = mutableListOf<MediaPlayer>()

  @Before
  fun start() {
    Robolectric.buildActivity(MainActivity::class.java).setup()
    host = (RuntimeEnvironment.getApplication() as ReactApplication).reactHost
    ShadowMediaPlayer.setCreateListener { player, _ -> players += player }
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TONE), MediaInfo(1000, 0))
  }

  private fun js(function: String, vararg args: Any?): Any? =
    host.call("VauAndroidCallModule", function, *args).also { ShadowLooper.idleMainLooper() }

  private fun state(player: MediaPlayer) = shadowOf(player).state

  @Test
  fun playToneReplacesTheToneAndStopToneReleasesIt() {
    js("playTone", TONE, true)
    js("playTone", TONE, false)
    assertEquals(listOf(State.END, State.STARTED), players.map(::state))
    js("stopTone")
    assertEquals(State.END, state(players[1]))
  }

  @Test
  fun ringbackFileStopsTheSynthAndFallsBackToItOnABadFile() {
    ShadowToneGenerator.reset()
    js("startRingback")
    assertEquals(ToneGenerator.TONE_SUP_RINGTONE, ShadowToneGenerator.getPlayedTones().single().type())
    js("startRingbackFile", TONE)
    assertEquals(State.STARTED, state(players.single()))
    js("stopRingback")
    assertEquals(State.END, state(players.single()))

    // An unplayable file falls back to the synthetic tone.
    ShadowMediaPlayer.addException(DataSource.toDataSource("file:///missing.ogg"), java.io.IOException("gone"))
    js("startRingbackFile", "file:///missing.ogg")
    assertEquals(2, ShadowToneGenerator.getPlayedTones().size)
  }

  @Test
  fun communicationRoutePicksTheFirstMatchingDeviceAndIgnoresUnknownRoutes() {
    val am = RuntimeEnvironment.getApplication().getSystemService(AudioManager::class.java)!!
    fun device(type: Int) = AudioDeviceInfoBuilder.newBuilder().setType(type).build()
    shadowOf(am).setAvailableCommunicationDevices(listOf(
      device(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE), device(AudioDeviceInfo.TYPE_USB_HEADSET),
      device(AudioDeviceInfo.TYPE_WIRED_HEADPHONES), device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)))
    js("setCommunicationRoute", "headset")
    assertEquals(AudioDeviceInfo.TYPE_WIRED_HEADPHONES, am.communicationDevice!!.type)
    js("setCommunicationRoute", "speaker")
    js("setCommunicationRoute", "radio")
    assertEquals(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, am.communicationDevice!!.type)
  }

  @Test
  fun deviceChecksFollowTheSystem() {
    assertEquals(true, js("isSupported"))
    val nm = RuntimeEnvironment.getApplication().getSystemService(android.app.NotificationManager::class.java)!!
    assertEquals(nm.canUseFullScreenIntent(), js("canUseFullScreenIntent"))
    ShadowBuild.setManufacturer("POCO")
    assertEquals(true, js("isXiaomiDevice"))
    ShadowBuild.setManufacturer("Google")
    assertEquals(false, js("isXiaomiDevice"))
    val telecom = RuntimeEnvironment.getApplication().getSystemService(Context.TELECOM_SERVICE) as TelecomManager
    assertEquals(false, js("hasActiveCall"))
    shadowOf(telecom).setIsInCall(true)
    assertEquals(true, js("hasActiveCall"))
  }

  @Test
  fun callScreenSettingsOpenTheFirstPageThatStarts() {
    val app = shadowOf(RuntimeEnvironment.getApplication())
    js("openCallScreenSettings")
    val fullScreen = app.nextStartedActivity
    assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, fullScreen.action)
    assertEquals("package:com.torrovo.chat", fullScreen.dataString)
    assertTrue(fullScreen.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)

    // Where that page cannot start, and the device is no Xiaomi, the app's info page opens.
    app.checkActivities(true)
    shadowOf(RuntimeEnvironment.getApplication().packageManager).addActivityIfNotPresent(
      android.content.ComponentName("com.android.settings", "AppInfo"))
    shadowOf(RuntimeEnvironment.getApplication().packageManager).addIntentFilterForActivity(
      android.content.ComponentName("com.android.settings", "AppInfo"),
      android.content.IntentFilter(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
        addCategory(Intent.CATEGORY_DEFAULT)
        addDataScheme("package")
      })
    js("openCallScreenSettings")
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, app.nextStartedActivity.action)
    assertEquals(null, app.nextStartedActivity)
  }

  private companion object {
    const val TONE = "file:///tone.ogg"
  }
}
