/*
 * Classifies a cancel reason by exact, case-sensitive match; any other text does not persist.
 */
package expo.modules.vauandroidcall

/**
 * Which server cancel reasons persist: a missing or empty reason, or `ended`.
 */
object ServerCancel {
    fun persists(reason: String?): Boolean =
        reason.isNullOrEmpty() || reason == "ended"
}
