/*
 * Stand-in for React Native's entry point: there is no native React Native library to load here.
 */
package com.facebook.react

import android.content.Context

object ReactNativeApplicationEntryPoint {
  @Suppress("UNUSED_PARAMETER")
  fun loadReactNative(context: Context) {}
}
