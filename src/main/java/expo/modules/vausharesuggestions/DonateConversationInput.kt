/*
 * Carries one conversation from JavaScript into donateConversation; missing fields default to
 * empty, which that function rejects.
 */
package expo.modules.vausharesuggestions

import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

data class DonateConversationInput(
  @Field val identifier: String = "",
  @Field val title: String = "",
  @Field val isGroup: Boolean = false,
  @Field val avatarPath: String? = null,
) : Record
