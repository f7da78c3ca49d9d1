package expo.modules.vauandroidcall

import kotlin.math.abs

/**
 * Shared rules for timestamp marks kept in preferences.
 */
object TimedMarks {
    /** A mark is live while its age, in either direction, stays within the TTL. */
    fun isLive(markedAtMs: Long?, nowMs: Long, ttlMs: Long): Boolean =
        markedAtMs != null && markedAtMs > 0 && abs(nowMs - markedAtMs) <= ttlMs

    /** Keys whose value is not a Long or is no longer live. Callers decide how
     *  removal is done. */
    fun staleKeys(entries: Map<String, *>, nowMs: Long, ttlMs: Long): List<String> =
        entries.filterValues { value ->
            when (value) {
                is Long -> value <= 0 || abs(nowMs - value) > ttlMs
                else -> true
            }
        }.keys.toList()
}
