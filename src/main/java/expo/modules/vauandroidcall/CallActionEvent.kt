/*
 * Holds one call action with the call's uuid, chat id, an optional grant, account tags and caller
 * details. It is rebuilt from the extras of a launch intent and flattened to a map of plain
 * values. duplicate is never read from an intent, so events built there always have it false.
 */
package expo.modules.vauandroidcall

import android.content.Intent

data class CallActionEvent(
    val action: String,
    val callUuid: String,
    val chatId: Int,
    val grant: String? = null,
    val accountTags: Map<String, String> = emptyMap(),
    val video: Boolean = false,
    val callerName: String? = null,
    val avatarSeed: String? = null,
    val issuedAt: Long? = null,
    val duplicate: Boolean = false,
) {
    /**
     * Keys match the property names. issuedAt goes out as a Double, or null when it is absent.
     */
    fun toMap(): Map<String, Any?> = mapOf(
        "action" to action,
        "callUuid" to callUuid,
        "chatId" to chatId,
        "grant" to grant,
        "accountTags" to accountTags,
        "video" to video,
        "callerName" to callerName,
        "avatarSeed" to avatarSeed,
        "issuedAt" to issuedAt?.toDouble(),
        "duplicate" to duplicate,
    )

    companion object {
        // Returns null for a null intent, a missing action or uuid, or a missing or negative chat
        // id (read as -1). A non-positive issuedAt becomes null.
        fun fromIntent(intent: Intent?): CallActionEvent? {
            val action = intent?.getStringExtra(EXTRA_ACTION) ?: return null
            val callUuid = intent.getStringExtra(EXTRA_CALL_UUID) ?: return null
            val chatId = intent.getIntExtra(EXTRA_CHAT_ID, -1)
            if (chatId < 0) return null
            return CallActionEvent(
                action = action,
                callUuid = callUuid,
                chatId = chatId,
                grant = intent.getStringExtra(EXTRA_GRANT),
                accountTags = accountTagsFromBundle(intent.getBundleExtra(EXTRA_ACCOUNT_TAGS)),
                video = intent.getBooleanExtra(EXTRA_VIDEO, false),
                callerName = intent.getStringExtra(EXTRA_CALLER_NAME),
                avatarSeed = intent.getStringExtra(EXTRA_AVATAR_SEED),
                issuedAt = intent.getLongExtra(EXTRA_ISSUED_AT, 0L).takeIf { it > 0L },
            )
        }
    }
}
