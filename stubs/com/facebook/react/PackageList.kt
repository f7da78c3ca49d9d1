/*
 * Stand-in for the package list that React Native's autolinking generates: here it is the app's
 * own list of Expo packages (expo.modules.ExpoModulesPackageList).
 */
package com.facebook.react

import android.app.Application
import expo.modules.ExpoModulesPackageList
import expo.modules.core.interfaces.Package

@Suppress("UNUSED_PARAMETER")
class PackageList(application: Application) {
  val packages: MutableList<Package>
    get() = ExpoModulesPackageList.packages.toMutableList()
}
