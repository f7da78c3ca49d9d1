/*
 * Stand-in for React Native's new-architecture switches: the release level the app sets at start,
 * and Fabric, which is on.
 */
package com.facebook.react.defaults

import com.facebook.react.common.ReleaseLevel

object DefaultNewArchitectureEntryPoint {
  lateinit var releaseLevel: ReleaseLevel

  val fabricEnabled: Boolean = true
}
