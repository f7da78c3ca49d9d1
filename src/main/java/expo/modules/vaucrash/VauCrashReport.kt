/*
 * One crash record as read back from a stored JSON file.
 */
package expo.modules.vaucrash

data class VauCrashReport(
  val kind: String,
  val message: String,
  val stack: String,
  val ts: Long,
  val appVersion: String?
)
