/*
 * The app's Expo modules and packages, as Expo's autolinking lists them for the host.
 */
package expo.modules

import expo.modules.core.interfaces.Package
import expo.modules.kotlin.modules.Module
import expo.modules.vauandroidcall.VauAndroidCallModule
import expo.modules.vauandroidcall.VauAndroidCallPackage
import expo.modules.vaucrash.VauCrashModule
import expo.modules.vaucrash.VauCrashPackage
import expo.modules.vaucrypto.VauCryptoModule
import expo.modules.vaumediaedit.VauMediaEditModule
import expo.modules.vauproximity.VauProximityModule
import expo.modules.vausharesuggestions.VauShareSuggestionsModule
import expo.modules.vausharesuggestions.VauShareSuggestionsPackage

/**
 * Two registries for the host: package instances, whose lifecycle listeners act at start (as
 * AppStartTest shows for VauCrashPackage), and module classes exposed to JS.
 */
object ExpoModulesPackageList {
  /**
   * A getter, so every read builds new package objects; three of the six modules come with a
   * package.
   */
  val packages: List<Package>
    get() = listOf(VauAndroidCallPackage(), VauCrashPackage(), VauShareSuggestionsPackage())

  /**
   * Module classes rather than instances; VauCryptoModule, VauMediaEditModule and
   * VauProximityModule appear only here.
   */
  val modules: List<Class<out Module>> = listOf(
    VauAndroidCallModule::class.java,
    VauCrashModule::class.java,
    VauCryptoModule::class.java,
    VauMediaEditModule::class.java,
    VauProximityModule::class.java,
    VauShareSuggestionsModule::class.java,
  )
}
