/*
 * Decides whether an incoming-call ring may reach IncomingCallService, and records cancels and
 * answers so that repeated rings are suppressed. show checks three things in order: an in-memory
 * cancel tombstone, a persisted server-cancel mark, and whether the call was already shown with a
 * grant. hide stamps a tombstone, may persist a server cancel, and stops the service. markAnswered
 * persists an answer stamp and then calls hide. Every map, set and preference key uses the
 * lowercased call UUID, so marks match whatever the casing.
 */
package expo.modules.vauandroidcall

import android.content.Context

/** Dedupes repeat wakes, remembers local answers, ignores server-cancelled rings. */
internal object IncomingCallNotifier {
    /**
     * In-memory tombstones live only as long as the process.
     */
    private const val CANCEL_TTL_MS = 90_000L
    private const val ANSWERED_PREFS = "vau_android_call_answered"
    private const val ANSWERED_TTL_MS = 5 * 60_000L
    private const val SERVER_CANCELLED_PREFS = "vau_android_call_server_cancelled"
    private const val SERVER_CANCEL_TTL_MS = ANSWERED_TTL_MS

    private val lock = Any()
    private val recentlyCancelled = mutableMapOf<String, Long>()
    private val shownWithGrant = mutableSetOf<String>()

    private fun key(callUuid: String): String = callUuid.lowercase()

    /**
     * The comparison is strict, so a tombstone exactly 90,000 ms old is kept and one 90,001 ms old
     * is removed.
     */
    private fun pruneCancelled() {
        val now = System.currentTimeMillis()
        recentlyCancelled.entries.removeAll { now - it.value > CANCEL_TTL_MS }
    }

    fun show(
        context: Context,
        callUuid: String,
        chatId: Int,
        callerName: String?,
        video: Boolean,
        grant: String? = null,
        apiBase: String? = null,
        accountTags: Map<String, String> = emptyMap(),
        avatarSeed: String? = null,
    ) {
        val k = key(callUuid)
        // The server-cancel mark is read from SharedPreferences before the lock is taken.
        val serverCancelled = isServerCancelled(context, k)
        synchronized(lock) {
            pruneCancelled()
            if (recentlyCancelled.containsKey(k)) {
                // Local cancel tombstone wins over replayed rings.
                NativeLog.record(context, "incoming_skipped") {
                    mapOf("call_uuid" to callUuid, "reason" to "recently_cancelled")
                }
                return
            }
            if (serverCancelled) {
                NativeLog.record(context, "incoming_skipped") {
                    mapOf("call_uuid" to callUuid, "reason" to "server_cancelled")
                }
                return
            }
            // Once a ring with a grant has been shown, later rings without one are ignored.
            if (grant == null && shownWithGrant.contains(k)) {
                NativeLog.record(context, "incoming_skipped") {
                    mapOf("call_uuid" to callUuid, "reason" to "shown_with_grant")
                }
                return
            }
            if (grant != null) {
                shownWithGrant.add(k)
            } else {
                shownWithGrant.remove(k)
            }
        }
        IncomingCallService.start(
            context, callUuid, chatId, callerName, video, grant, apiBase, accountTags, avatarSeed,
        )
    }

    fun hide(
        context: Context,
        callUuid: String,
        byServer: Boolean = false,
        reason: String? = null,
    ) {
        val k = key(callUuid)
        synchronized(lock) {
            // The stamp is written before pruning, so the new tombstone survives the prune.
            recentlyCancelled[k] = System.currentTimeMillis()
            pruneCancelled()
            shownWithGrant.remove(k)
        }
        if (byServer && ServerCancel.persists(reason)) {
            rememberServerCancel(context, k)
        }
        IncomingCallService.stop(context, callUuid)
    }

    private fun rememberServerCancel(context: Context, k: String) {
        val prefs = context.getSharedPreferences(SERVER_CANCELLED_PREFS, Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        val edit = prefs.edit()
        // Expired marks are removed in the same edit that adds this one, and commit writes
        // synchronously.
        for (stale in TimedMarks.staleKeys(prefs.all, now, SERVER_CANCEL_TTL_MS)) edit.remove(stale)
        edit.putLong(k, now).commit()
    }

    private fun isServerCancelled(context: Context, k: String): Boolean {
        val prefs = context.getSharedPreferences(SERVER_CANCELLED_PREFS, Context.MODE_PRIVATE)
        // A call with no stored mark reads as 0L.
        return TimedMarks.isLive(prefs.getLong(k, 0L), System.currentTimeMillis(), SERVER_CANCEL_TTL_MS)
    }

    /** Returns true only for the first answer within the answered TTL. */
    fun markAnswered(context: Context, callUuid: String): Boolean {
        val k = key(callUuid)
        val first = synchronized(lock) {
            val prefs = context.getSharedPreferences(ANSWERED_PREFS, Context.MODE_PRIVATE)
            val now = System.currentTimeMillis()
            val edit = prefs.edit()
            for ((stale, value) in prefs.all) {
                // Entries that are not Long are removed along with expired ones.
                if (value !is Long || now - value > ANSWERED_TTL_MS) edit.remove(stale)
            }
            val previous = prefs.getLong(k, 0L)
            edit.putLong(k, now).apply()
            // The previous value is read before the edit is applied. For example, an answer
            // 200,000 ms after an earlier one gives false, and one 400,000 ms after gives true.
            previous <= 0L || now - previous > ANSWERED_TTL_MS
        }
        // hide is called without byServer, so answering never writes a server-cancel mark.
        hide(context, callUuid)
        return first
    }
}
