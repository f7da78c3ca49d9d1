/*
 * Holds process-wide call signals in volatile fields. cancel stores the last cancelled uuid and
 * calls the optional listener, while publishGrant keeps only the newest grant. Lookups compare
 * uuids ignoring case, so a newer call replaces an older record.
 */
package expo.modules.vauandroidcall

/**
 * Процессный мост: последняя отмена входящего звонка и доставленный grant,
 * общие для службы и экрана звонка.
 */
object IncomingCallSignals {
  @Volatile
  var onCancelled: ((callUuid: String) -> Unit)? = null

  @Volatile
  private var lastCancelledUuid: String? = null

  @Volatile
  private var lastGrant: RingGrant? = null

  fun cancel(callUuid: String) {
    lastCancelledUuid = callUuid
    // The listener runs synchronously on the caller's thread.
    onCancelled?.invoke(callUuid)
  }

  fun isCancelled(callUuid: String): Boolean = lastCancelledUuid.equals(callUuid, ignoreCase = true)

  fun publishGrant(grant: RingGrant) {
    lastGrant = grant
  }

  fun grantFor(callUuid: String): RingGrant? =
    lastGrant?.takeIf { it.callUuid.equals(callUuid, ignoreCase = true) }
}
