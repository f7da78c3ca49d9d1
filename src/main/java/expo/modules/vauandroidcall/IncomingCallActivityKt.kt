/*
 * Builds the intent that opens IncomingCallActivity, storing each call detail under the key that
 * its readExtras reads back. issuedAt defaults to the time the intent is built.
 */
@file:JvmName("IncomingCallActivityKt")

package expo.modules.vauandroidcall

import android.content.Context
import android.content.Intent
import android.os.Bundle

fun incomingCallActivityIntent(
  context: Context,
  callUuid: String,
  chatId: Int,
  callerName: String?,
  video: Boolean,
  grant: String?,
  apiBase: String?,
  accountTags: Map<String, String>,
  avatarSeed: String? = null,
  issuedAt: Long = System.currentTimeMillis()
): Intent =
  // FLAG_ACTIVITY_NEW_TASK lets callers without an activity context start it.
  Intent(context, IncomingCallActivity::class.java)
    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    .putExtra("vau_call_issued_at", issuedAt)
    .putExtra("vau_call_uuid", callUuid)
    .putExtra("vau_chat_id", chatId)
    .putExtra("vau_call_caller_name", callerName)
    .putExtra("vau_call_video", video)
    .apply {
      // Null optional values are left out rather than stored, so the activity reads them back as
      // null.
      if (grant != null) putExtra("vau_call_grant", grant)
      if (apiBase != null) putExtra("vau_call_api_base", apiBase)
      if (avatarSeed != null) putExtra("vau_call_avatar_seed", avatarSeed)
      // Tags travel as a Bundle of string pairs; an empty map adds no extra at all.
      if (accountTags.isNotEmpty()) {
        putExtra("vau_call_account_tags", Bundle().apply {
          accountTags.forEach { (key, value) -> putString(key, value) }
        })
      }
    }
