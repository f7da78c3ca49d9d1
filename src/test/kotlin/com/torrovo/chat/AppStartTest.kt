/*
 * Checks under Robolectric what the app's start leaves in place: the release level and the crash
 * package's listener effects after MainApplication is created, the splash registration and the
 * current activity seen by the host's modules once MainActivity is set up, and how back press
 * behaves on either side of API 30. Each test reads process-wide singletons of the running
 * application and its React host, so it relies on Robolectric having created MainApplication
 * before the test body runs.
 */
package com.torrovo.chat

import android.content.Context
import android.os.Build
import com.facebook.react.ReactApplication
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import expo.modules.splashscreen.SplashScreenManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
  @Test
  fun startSetsReleaseLevelAndRunsApplicationListeners() {
    val app = RuntimeEnvironment.getApplication()
    assertTrue(app is MainApplication)
    assertEquals(ReleaseLevel.STABLE, DefaultNewArchitectureEntryPoint.releaseLevel)
    // VauCrashPackage's listener chained its handler and set the first exit watermark.
    assertTrue(Thread.getDefaultUncaughtExceptionHandler()!!.javaClass.name.startsWith("expo.modules.vaucrash"))
    // The store's exit timestamp exists right after start, before any crash or exit has been
    // recorded.
    assertTrue(app.getSharedPreferences("vau_crash_store", Context.MODE_PRIVATE).contains("last_process_exit_ts"))
  }

  @Test
  fun mainActivityRegistersSplashAndStartsTheHostWithItsModules() {
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity = controller.get()
    // registeredOn is a weak reference, read back with get().
    assertSame(activity, SplashScreenManager.registeredOn?.get())
    val host = (activity.application as ReactApplication).reactHost
    // The module's app context follows the resumed activity: the activity once set up, and null
    // after pause.
    assertSame(activity, host.module("VauCryptoModule").appContext.currentActivity)
    assertEquals(true, host.call("VauShareSuggestionsModule", "isSupported"))
    controller.pause()
    assertNull(host.module("VauCryptoModule").appContext.currentActivity)
  }

  @Test
  fun backMovesTheTaskBackOnApi30AndFinishesOnNewer() {
    val newer = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    newer.onBackPressed()
    assertTrue(newer.isFinishing)

    val sdk = Build.VERSION.SDK_INT
    // SDK_INT is forced to R (API 30) to take the older back branch; the finally block restores
    // it, so later tests see the real level.
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.R)
    try {
      val older = Robolectric.buildActivity(MainActivity::class.java).setup().get()
      older.onBackPressed()
      // On API 30 the back press leaves the activity running instead of finishing it.
      assertFalse(older.isFinishing)
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
    }
  }
}
