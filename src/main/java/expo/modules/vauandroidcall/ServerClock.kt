/*
 * Persists per-server clock samples in a private preferences file, one encoded string per server
 * key, for `RingExpiry.decide` to read. `remember` builds a sample, merges it under a lock and
 * rewrites the file; `samples` returns the decoded map.
 */
package expo.modules.vauandroidcall

import android.content.Context

object ServerClock {
    private const val PREFS = "vau_android_call_clock"
    /**
     * Serializes the read-merge-write in `remember` within this process.
     */
    private val lock = Object()

    /**
     * Store this server's latest sample together with the bounded-map eviction
     * and return the new sample's offset, or null if no sample could be built.
     */
    fun remember(
        context: Context,
        serverKey: String,
        serverDateMs: Long?,
        deviceNowMs: Long,
        elapsedNowMs: Long,
    ): Long? {
        val next = RingExpiry.sample(serverDateMs, deviceNowMs, elapsedNowMs) ?: return null
        synchronized(lock) {
            val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            val updated = RingExpiry.withSample(read(context), serverKey, next)
            // Clearing before rewriting removes evicted keys; `commit` writes synchronously, so a
            // later read sees the new map.
            val editor = prefs.edit().clear()
            updated.forEach { (key, sample) -> editor.putString(key, RingExpiry.encode(sample)) }
            editor.commit()
        }
        return next.offsetMs
    }

    fun samples(context: Context): Map<String, RingExpiry.ClockSample> =
        read(context)

    private fun read(context: Context): Map<String, RingExpiry.ClockSample> {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Undecodable entries are skipped here and vanish at the next `remember` rewrite.
        return prefs.all.mapNotNull { (key, value) -> RingExpiry.decode(value)?.let { key to it } }.toMap()
    }
}
