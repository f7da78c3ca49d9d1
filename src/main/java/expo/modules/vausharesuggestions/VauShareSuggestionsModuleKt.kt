/*
 * Category string that VauShareSuggestionsModule tags every donated shortcut with.
 */
@file:JvmName("VauShareSuggestionsModuleKt")

package expo.modules.vausharesuggestions

const val SHARE_TARGET_CATEGORY = "expo.modules.vausharesuggestions.CHAT"
