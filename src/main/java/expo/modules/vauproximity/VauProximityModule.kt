/*
 * Bridges the proximity sensor, a proximity screen-off wake lock and a headphone check to
 * JavaScript. When JS starts observing, sensorListener is registered and emits proximityChange
 * only when the near state flips. Stopping observation or destroying the module unregisters it.
 * The listening and near fields are shared between these callbacks and isNear. setEnabled drives
 * the wake lock separately from the sensor, and OnDestroy releases both.
 */
package expo.modules.vauproximity

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.PowerManager
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class VauProximityModule : Module() {

    // The sensor runs only while the JS side observes events; "near" holds the last reported state.
    private var listening = false
    private var near = false

    private var wakeLock: PowerManager.WakeLock? = null

    private val sensorListener = object : SensorEventListener {
        override fun onSensorChanged(event: SensorEvent) {
            val max = event.sensor.maximumRange
            // A reading below the sensor's maximum range counts as near: with maximumRange 5.0, a
            // value of 0.0 is near and 5.0 is far.
            val nowNear = event.values[0] < max
            // Repeated states are dropped, so JS gets one event per transition. Because near
            // starts false, a first far reading sends nothing. Because near keeps its value across
            // stop and start, the first reading after a restart fires only if it differs.
            if (nowNear == near) return
            near = nowNear
            sendEvent("proximityChange", mapOf("near" to nowNear))
        }

        override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
    }

    override fun definition() = ModuleDefinition {
        Name("VauProximityModule")
        Events("proximityChange")

        OnStartObserving {
            startSensor()
        }

        OnStopObserving {
            stopSensor()
        }

        OnDestroy {
            stopSensor()
            setScreenOffNearEar(false)
        }

        Function("setEnabled") { enabled: Boolean ->
            setScreenOffNearEar(enabled)
        }

        // Returns the cached state rather than taking a fresh reading, so it is false until a near
        // event arrives.
        AsyncFunction("isNear") {
            near
        }

        Function("isHeadphonesConnected") {
            headphonesConnected()
        }
    }

    /**
     * Acquires or releases a proximity wake lock, which lets the system turn the screen off while something is near it.
     * Does nothing if the device does not support that wake lock level.
     */
    @Suppress("DEPRECATION")
    private fun setScreenOffNearEar(active: Boolean) {
        val context = appContext.reactContext ?: return
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as? PowerManager ?: return
        val proximityLevel = PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK
        if (!powerManager.isWakeLockLevelSupported(proximityLevel)) return

        // The lock is created once and cached. With reference counting off, one release undoes any
        // number of acquires, and the isHeld checks skip redundant calls.
        val wakeLock = wakeLock ?: powerManager.newWakeLock(proximityLevel, "vau:proximity").apply {
            setReferenceCounted(false)
        }.also { wakeLock = it }

        if (active) {
            if (!wakeLock.isHeld) wakeLock.acquire()
        } else {
            // This flag keeps the screen off until the object moves away instead of turning it
            // back on at once.
            if (wakeLock.isHeld) wakeLock.release(PowerManager.RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY)
        }
    }

    private fun startSensor() {
        if (listening) return
        val context = appContext.reactContext ?: return
        val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager ?: return
        val sensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY) ?: return
        // registerListener returns false on failure, which leaves listening false so a later start
        // can try again.
        listening = sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_NORMAL)
    }

    private fun stopSensor() {
        if (!listening) return
        // The flag is cleared before the lookups, so it is never left set once a stop has been
        // requested.
        listening = false
        val context = appContext.reactContext ?: return
        val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager ?: return
        sensorManager.unregisterListener(sensorListener)
    }

    /**
     * Whether any audio output device is a wired, USB or Bluetooth headset or headphones.
     */
    private fun headphonesConnected(): Boolean {
        val context = appContext.reactContext ?: return false
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return false
        val headphoneTypes = setOf(
            AudioDeviceInfo.TYPE_WIRED_HEADSET,
            AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
            AudioDeviceInfo.TYPE_BLUETOOTH_A2DP,
            AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
            AudioDeviceInfo.TYPE_USB_HEADSET,
        )
        // Only output devices are checked, and an empty device list yields false.
        return audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS).any { it.type in headphoneTypes }
    }
}
