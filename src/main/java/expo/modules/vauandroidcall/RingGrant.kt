package expo.modules.vauandroidcall

/**
 * The ring grant carried by a call push, with the API base it belongs to and
 * the account tags sent along with it.
 */
class RingGrant(
    val callUuid: String,
    val grant: String,
    val apiBase: String?,
    val accountTags: Map<String, String>,
)
