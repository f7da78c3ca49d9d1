/*
 * Holds the intent extra keys used by the call's intents (launch, decline, the ringing service and
 * the call screen), plus helpers to write and read them. Launch intents reopen the app's launcher
 * activity with call details, and fromIntent reads those back. Decline intents target
 * CallDeclineReceiver directly. Account tags travel as a Bundle of strings. The JvmName puts these
 * top-level members under CallActionEventKt for Java callers.
 */
@file:JvmName("CallActionEventKt")

package expo.modules.vauandroidcall

import android.content.Context
import android.content.Intent
import android.os.Bundle
import java.net.MalformedURLException
import java.net.URL

const val EXTRA_CALL_UUID = "vau_call_uuid"

const val EXTRA_ACTION = "vau_call_action"

const val EXTRA_GRANT = "vau_call_grant"

const val EXTRA_API_BASE = "vau_call_api_base"

const val EXTRA_CHAT_ID = "vau_chat_id"

const val EXTRA_VIDEO = "vau_call_video"

const val EXTRA_ISSUED_AT = "vau_call_issued_at"

const val EXTRA_ACCOUNT_TAGS = "vau_call_account_tags"

const val EXTRA_CALLER_NAME = "vau_call_caller_name"

const val EXTRA_AVATAR_SEED = "vau_call_avatar_seed"

fun isHttpsApiBase(apiBase: String?): Boolean {
    if (apiBase == null || !apiBase.startsWith("https://")) return false
    return try {
        URL(apiBase).host.isNotBlank()
    } catch (_: MalformedURLException) {
        false
    }
}

fun accountTagsFromBundle(bundle: Bundle?): Map<String, String> {
    if (bundle == null) return emptyMap()
    // The initial capacity is never below 16. Key order follows the bundle's keySet.
    val tags = LinkedHashMap<String, String>(bundle.keySet().size.coerceAtLeast(16))
    for (key in bundle.keySet()) {
        // Missing or non-string values become empty strings.
        tags[key] = bundle.getString(key) ?: ""
    }
    return tags
}

fun buildCallLaunchIntent(
    context: Context,
    action: String,
    callUuid: String,
    chatId: Int,
    grant: String?,
    accountTags: Map<String, String>,
    video: Boolean,
    callerName: String? = null,
    avatarSeed: String? = null,
    issuedAt: Long = System.currentTimeMillis(),
): Intent =
    (
        context.packageManager.getLaunchIntentForPackage(context.packageName)
            ?: Intent()
        ).apply {
        // NEW_TASK lets a non-activity context start it. SINGLE_TOP with CLEAR_TOP reuses a
        // running instance instead of stacking a new one.
        addFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK or
                Intent.FLAG_ACTIVITY_SINGLE_TOP or
                Intent.FLAG_ACTIVITY_CLEAR_TOP,
        )
        putExtra(EXTRA_ACTION, action)
        putExtra(EXTRA_CALL_UUID, callUuid)
        putExtra(EXTRA_CHAT_ID, chatId)
        putExtra(EXTRA_VIDEO, video)
        // issuedAt is always written and defaults to the current time, so fromIntent normally sees
        // a positive value.
        putExtra(EXTRA_ISSUED_AT, issuedAt)
        grant?.let { putExtra(EXTRA_GRANT, it) }
        callerName?.let { putExtra(EXTRA_CALLER_NAME, it) }
        avatarSeed?.let { putExtra(EXTRA_AVATAR_SEED, it) }
        // Empty tags are left out. Reading a missing bundle gives an empty map, so the round trip
        // keeps them equal.
        if (accountTags.isNotEmpty()) {
            putExtra(
                EXTRA_ACCOUNT_TAGS,
                Bundle().apply {
                    for ((key, value) in accountTags) {
                        putString(key, value)
                    }
                },
            )
        }
    }

/**
 * Builds an explicit broadcast to CallDeclineReceiver carrying the call uuid, chat id, grant and
 * API base. Unlike launch intents, grant and apiBase are required here.
 */
fun buildDeclineBroadcastIntent(
    context: Context,
    callUuid: String,
    chatId: Int,
    grant: String,
    apiBase: String,
): Intent = Intent(context, CallDeclineReceiver::class.java).apply {
    putExtra(EXTRA_CALL_UUID, callUuid)
    putExtra(EXTRA_CHAT_ID, chatId)
    putExtra(EXTRA_GRANT, grant)
    putExtra(EXTRA_API_BASE, apiBase)
}
