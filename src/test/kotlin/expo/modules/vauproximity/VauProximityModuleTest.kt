/*
 * Drives the proximity module through the React host against Robolectric's sensor, power and audio
 * managers. A proximity sensor with a maximum range of 5 is registered before each test. The
 * sensor manager's listener list shows when the module listens: while a JS listener is attached,
 * and not after the listener is removed or the host is destroyed. Wake lock tests check that the
 * proximity wake lock is taken only where supported, held once and released. The headphone test
 * changes only the output device list.
 */
package expo.modules.vauproximity

import android.hardware.Sensor
import android.hardware.SensorManager
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.PowerManager
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.torrovo.chat.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
class VauProximityModuleTest {
  private val module = "VauProximityModule"
  private val app = RuntimeEnvironment.getApplication()
  private lateinit var host: ReactHost
  private val sensors = shadowOf(app.getSystemService(SensorManager::class.java))
  /**
   * Maximum range 5: a reading of 5 counts as far, and readings of 0 and 1 count as near.
   */
  private val sensor = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY).apply { shadowOf(this).setMaximumRange(5f) }
  private val events = ArrayList<Map<String, Any?>?>()

  @Before
  fun start() {
    Robolectric.buildActivity(MainActivity::class.java).setup()
    host = (app as ReactApplication).reactHost
    sensors.addSensor(sensor)
  }

  private fun reading(value: Float) =
    sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(floatArrayOf(value)).build())

  @Test
  fun aNearReadingWhileObservedSendsOneEventThatIsNearAnswers() {
    // Before any reading, isNear answers false.
    assertEquals(false, host.call(module, "isNear"))
    host.addListener(module, "proximityChange") { events += it }
    // Adding a JS listener registers exactly one sensor listener.
    assertEquals(1, sensors.listeners.size)
    reading(0f)
    // 1 is still near, so no second event is sent.
    reading(1f)
    assertEquals(listOf(mapOf("near" to true)), events)
    assertEquals(true, host.call(module, "isNear"))
    host.removeListener(module, "proximityChange")
    assertTrue(sensors.listeners.isEmpty())
  }

  @Test
  fun onlyFlipsOfTheNearStateAreSent() {
    host.addListener(module, "proximityChange") { events += it }
    // A reading at the sensor's maximum range is far; a first far reading sends nothing.
    reading(5f)
    reading(0f)
    host.removeListener(module, "proximityChange")
    // near outlives a stop and start, so a repeated near reading after a restart sends nothing.
    host.addListener(module, "proximityChange") { events += it }
    reading(0f)
    reading(5f)
    assertEquals(listOf(mapOf("near" to true), mapOf("near" to false)), events)
    // Destroying the host unregisters the sensor listener as well.
    host.destroy()
    assertTrue(sensors.listeners.isEmpty())
  }

  @Test
  fun setEnabledHoldsAndReleasesTheProximityWakeLock() {
    // Without this, the module takes no wake lock, as the next test shows.
    shadowOf(app.getSystemService(PowerManager::class.java))
      .setIsWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, true)
    host.call(module, "setEnabled", true)
    val lock = ShadowPowerManager.getLatestWakeLock()
    assertTrue(lock.isHeld)
    // The lock's tag, as the module sets it.
    assertEquals("vau:proximity", shadowOf(lock).tag)
    host.call(module, "setEnabled", false)
    assertFalse(lock.isHeld)
  }

  @Test
  fun theWakeLockIsOneLockReleasedOnDestroyAndNoneWithoutSupport() {
    val power = shadowOf(app.getSystemService(PowerManager::class.java))
    power.setIsWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, false)
    // Clears earlier locks, so a null latest lock means this call created none.
    ShadowPowerManager.clearWakeLocks()
    host.call(module, "setEnabled", true)
    assertNull(ShadowPowerManager.getLatestWakeLock())

    power.setIsWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, true)
    host.call(module, "setEnabled", true)
    val lock = ShadowPowerManager.getLatestWakeLock()
    // A second enable while enabled does not acquire the lock again: timesHeld stays 1.
    host.call(module, "setEnabled", true)
    assertEquals(1, shadowOf(lock).timesHeld)
    host.destroy()
    assertFalse(lock.isHeld)
  }

  @Test
  fun isHeadphonesConnectedFollowsTheOutputDevices() {
    val audio = shadowOf(app.getSystemService(AudioManager::class.java))
    fun device(type: Int) = AudioDeviceInfoBuilder.newBuilder().setType(type).build()
    audio.setOutputDevices(listOf(device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER)))
    // A wired headset on the input side only does not count.
    audio.setInputDevices(listOf(device(AudioDeviceInfo.TYPE_WIRED_HEADSET)))
    assertEquals(false, host.call(module, "isHeadphonesConnected"))
    // Adding a Bluetooth A2DP output makes the answer true.
    audio.setOutputDevices(listOf(device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER), device(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP)))
    assertEquals(true, host.call(module, "isHeadphonesConnected"))
  }
}
