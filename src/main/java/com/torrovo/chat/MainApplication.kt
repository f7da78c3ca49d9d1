/*
 * Sets up React Native for the app through Expo. The React host is built lazily from the
 * autolinked package list on first access of reactHost. On create, the application sets the
 * new-architecture release level, loads React Native, and tells Expo's lifecycle dispatcher.
 * Configuration changes are forwarded to the same dispatcher.
 */
package com.torrovo.chat

import android.app.Application
import android.content.res.Configuration
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ExpoReactHostFactory

class MainApplication : Application(), ReactApplication {

  override val reactHost: ReactHost by lazy {
    ExpoReactHostFactory.getDefaultReactHost(
        context = applicationContext,
        packageList =
            PackageList(this).packages.apply {
              // Packages that cannot be autolinked yet can be added manually here.
            },
    )
  }

  override fun onCreate() {
    super.onCreate()
    // The release level is assigned before React Native is loaded on the next step.
    DefaultNewArchitectureEntryPoint.releaseLevel =
        try {
          // The literal uppercases to "STABLE", so valueOf yields STABLE; an unknown name falls
          // back to the same value.
          ReleaseLevel.valueOf("stable".uppercase())
        } catch (e: IllegalArgumentException) {
          ReleaseLevel.STABLE
        }
    ReactNativeApplicationEntryPoint.loadReactNative(this)
    ApplicationLifecycleDispatcher.onApplicationCreate(this)
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    ApplicationLifecycleDispatcher.onConfigurationChanged(this, newConfig)
  }
}
