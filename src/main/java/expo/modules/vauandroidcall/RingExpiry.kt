/*
 * Pure logic for judging ring pushes by age: a push's URL host picks a stored clock sample,
 * `sample` builds such a sample from a server date, `withSample` merges it into a bounded map, and
 * `encode`/`decode` turn samples into strings for storage. `decide` reads that map and checks the
 * sample's boot estimate and age before trusting its offset. Every path except one verdict leaves
 * the push unexpired.
 */
package expo.modules.vauandroidcall

import java.net.URI
import kotlin.math.abs

/**
 * Decides whether a ring push is too old to ring. The push's sent time is
 * compared against the device clock shifted by a per-server clock offset; each
 * offset is stored with the device's wall and monotonic readings so that a
 * changed clock or an old sample disables the check instead of expiring a call.
 */
object RingExpiry {

    /** Max server-clock age of a ring push before it counts as expired. */
    const val MAX_AGE_MS = 60_000L

    /** Ages above this are reported as implausible instead of expired. */
    const val MAX_PLAUSIBLE_AGE_MS = 15 * 60_000L

    /** Max disagreement between Google's sent time and the push's own sent
     *  time before the push is treated as suspect. */
    const val GOOGLE_SKEW_MS = 30_000L

    /** Longest monotonic interval a stored clock sample is trusted for. */
    const val SAMPLE_MAX_AGE_MS = 24 * 60 * 60_000L

    /**
     * Allowed drift between wall-clock movement and monotonic movement since
     * the sample was taken; more means the wall clock was changed.
     */
    const val CLOCK_JUMP_TOLERANCE_MS = 10_000L

    /** Bound the per-server map so rotating receive hosts cannot grow forever. */
    const val MAX_SERVERS = 8

    /** Smallest sent time accepted as epoch milliseconds. */
    const val MIN_EPOCH_MS = 1_000_000_000_000L

    /**
     * Early exits fill only some fields; `serverAgeMs` is set only when `decide` reaches the final
     * age verdict.
     */
    class Decision(
        val expired: Boolean,
        val verdict: String,
        val serverAgeMs: Long? = null,
        val clockOffsetMs: Long? = null,
        val sampleAgeMs: Long? = null,
    )

    /**
     * One server's clock observation: [offsetMs] = serverDate - deviceWall,
     * [bootWallMs] = deviceWall - elapsed at that moment, and the monotonic
     * reading [measuredElapsedMs] it was taken at.
     */
    class ClockSample(
        val offsetMs: Long,
        val bootWallMs: Long,
        val measuredElapsedMs: Long,
    )

    /** Lower-cased host of [url], or null if it has none. */
    fun serverKey(url: String?): String? {
        /**
         * Parse errors are caught, and a string without a scheme and authority parses with a null
         * host, so both give no key.
         */
        val host = try {
            url?.let { URI(it).host }
        } catch (e: Exception) {
            null
        }
        /**
         * Blank hosts become null, so no empty key ever reaches the sample map.
         */
        return host?.lowercase()?.takeIf { it.isNotBlank() }
    }

    /**
     * The key a push's server belongs to: host of `rcpt_url`, falling back to
     * the host of `acct_api`.
     */
    fun ringServerKey(data: Map<String, String>): String? =
        serverKey(data["rcpt_url"]) ?: serverKey(data["acct_api"])

    /** Build a sample from one clock pair; a missing or non-positive server
     *  date yields no sample. */
    fun sample(serverDateMs: Long?, deviceNowMs: Long, elapsedNowMs: Long): ClockSample? =
        if (serverDateMs != null && serverDateMs > 0) {
            // Example: server date 1_700_000_005_000, device wall 1_700_000_000_000, elapsed
            // 300_000 gives offset 5_000 and boot estimate 1_699_999_700_000.
            ClockSample(serverDateMs - deviceNowMs, deviceNowMs - elapsedNowMs, elapsedNowMs)
        } else {
            null
        }

    /** Map update that stores [sample] under [key]; the oldest other server
     *  entry is dropped while [MAX_SERVERS] is exceeded. */
    fun withSample(
        samples: Map<String, ClockSample>,
        key: String,
        sample: ClockSample,
    ): Map<String, ClockSample> {
        val next = samples.toMutableMap()
        next[key] = sample
        // Evicts by device wall time at sampling (boot estimate plus elapsed), oldest first, so
        // the most recently seen servers stay.
        while (next.size > MAX_SERVERS) {
            // The key just written is excluded so it always survives; `break` guards the case
            // where no other entry is left.
            val victim = next.entries
                .filter { it.key != key }
                .minByOrNull { it.value.bootWallMs + it.value.measuredElapsedMs }
                ?: break
            next.remove(victim.key)
        }
        return next
    }

    /** Persistence format for one sample. */
    fun encode(sample: ClockSample): String =
        "${sample.offsetMs};${sample.bootWallMs};${sample.measuredElapsedMs}"

    /** Decode [encode] strictly: malformed state yields null instead of throwing. */
    fun decode(raw: Any?): ClockSample? {
        val value = raw as? String ?: return null
        val parts = value.split(';')
        if (parts.size != 3) return null
        // The `return` inside the inline `map` leaves `decode` itself, so one non-numeric part
        // rejects the whole sample.
        val longs = parts.map { it.toLongOrNull() ?: return null }
        return ClockSample(longs[0], longs[1], longs[2])
    }

    /**
     * Staleness verdict for a ring push sent at [sentAtRaw], measured on the
     * clock of the server [serverKey] using its stored sample. Only the
     * "expired" verdict marks the push as expired.
     */
    fun decide(
        sentAtRaw: String?,
        serverKey: String?,
        samples: Map<String, ClockSample>,
        googleSentTimeMs: Long,
        nowWallMs: Long,
        nowElapsedMs: Long,
    ): Decision {
        // Null, non-numeric or below-`MIN_EPOCH_MS` values all give "no_sent_at", never an expiry.
        val sentAtMs = sentAtRaw?.toLongOrNull()?.takeIf { it >= MIN_EPOCH_MS }
            ?: return Decision(false, "no_sent_at")
        serverKey ?: return Decision(false, "no_server")
        val sample = samples[serverKey] ?: return Decision(false, "no_offset")
        val offsetMs = sample.offsetMs
        val measuredAgeMs = nowElapsedMs - sample.measuredElapsedMs
        // Wall minus elapsed estimates the boot moment; a wall-clock change or a reboot moves it.
        // Example: wall set 60_000 ahead gives drift 60_000 > 10_000, so "clock_changed".
        val bootDrift = (nowWallMs - nowElapsedMs) - sample.bootWallMs
        if (abs(bootDrift) > CLOCK_JUMP_TOLERANCE_MS) {
            return Decision(false, "clock_changed", clockOffsetMs = offsetMs, sampleAgeMs = measuredAgeMs)
        }
        // A negative age (elapsed went backwards) or one past a day means the offset is not
        // trusted.
        if (measuredAgeMs !in 0..SAMPLE_MAX_AGE_MS) {
            return Decision(false, "offset_stale", clockOffsetMs = offsetMs, sampleAgeMs = measuredAgeMs)
        }
        // Server's current time minus sent time. Example: wall 1_700_000_070_000, offset 5_000,
        // sent 1_700_000_000_000 gives 75_000, above 60_000 and below 900_000, so "expired".
        val ageMs = nowWallMs + offsetMs - sentAtMs
        val verdict = when {
            // Checked first, so a push whose sent time disagrees with Google's is never expired
            // however old; a non-positive Google time skips this check.
            googleSentTimeMs > 0 && abs(googleSentTimeMs - sentAtMs) > GOOGLE_SKEW_MS -> "google_skew"
            ageMs <= MAX_AGE_MS -> "fresh"
            ageMs > MAX_PLAUSIBLE_AGE_MS -> "implausible_age"
            else -> "expired"
        }
        return Decision(verdict == "expired", verdict, ageMs, offsetMs, measuredAgeMs)
    }
}
