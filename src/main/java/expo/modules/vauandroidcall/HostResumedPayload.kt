/*
 * Builds an event payload that pairs the given call UUID with the reason "host_resumed".
 */
package expo.modules.vauandroidcall

internal class HostResumedPayload(private val callUuid: String) : () -> Map<String, Any?> {
  override fun invoke(): Map<String, Any?> = mapOf(
    "call_uuid" to callUuid,
    "reason" to "host_resumed",
  )
}
