package expo.modules.vauandroidcall

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

/**
 * Payload from JS. Every field has a default so a payload that omits a key
 * still deserializes.
 */
data class ShowIncomingCallInput(
    @Field val callUuid: String = "",
    @Field val chatId: Int = 0,
    @Field val callerName: String? = null,
    @Field val video: Boolean = false,
    @Field val avatarSeed: String? = null,
) : Record
