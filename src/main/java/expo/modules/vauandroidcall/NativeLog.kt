/*
 * Records diagnostic events into a NativeEventLog kept under the app's files directory and serves
 * them back in batches to a JS reader. Writes and warm-up go through one daemon single-thread
 * executor, while read and ack open the log synchronously on the caller's thread. All paths share
 * one lazily opened log guarded by openLock, and the first open appends a proc_launch snapshot of
 * device, power, notification and process-start state. The first read per process adds a
 * js_attached marker, and entries leave as bridge maps with Long values turned into Double.
 */
package expo.modules.vauandroidcall

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.app.ApplicationStartInfo
import android.app.NotificationManager
import android.app.usage.UsageStatsManager
import android.content.Context
import android.os.Build
import android.os.PowerManager
import android.os.Process
import android.os.SystemClock
import android.util.Log
import java.util.concurrent.Executors

/**
 * Dependency-free front door for the native event log ([NativeEventLog]).
 *
 * Nothing here may throw into a caller: every public function is a safe no-op
 * on failure.
 *
 * Writes from [record] and [warmUp] run on one single-thread executor owned
 * here, so [record] returns immediately.
 */
internal object NativeLog {
    private const val TAG = "VauAndroidCall"
    /**
     * Upper bound on entries per read; read clamps the requested limit into 0..1000, so 5000
     * becomes 1000 and -3 becomes 0.
     */
    private const val MAX_READ = 1000

    /** Per-process nonce. */
    val bootId: String = NativeEventLog.newId()

    /**
     * Created on first use; a single thread means appends run in submission order, and the daemon
     * flag keeps this thread from holding the process open.
     */
    private val executor by lazy {
        Executors.newSingleThreadExecutor { r ->
            Thread(r, "vau-native-log").apply { isDaemon = true }
        }
    }

    /**
     * Volatile so the unlocked fast path in logFor sees a log published by another thread; only
     * logFor assigns it, and only under openLock.
     */
    @Volatile
    private var log: NativeEventLog? = null
    private val openLock = Any()

    /**
     * Flips once per process on the first read, so later reads in the same process add no second
     * js_attached entry.
     */
    @Volatile
    private var jsAttached = false

    /** Appends one event off the calling thread. Never throws. */
    fun record(
        context: Context?,
        type: String,
        atMs: Long = System.currentTimeMillis(),
        data: () -> Map<String, Any?> = { emptyMap() },
    ) {
        // The outer catch covers failures while submitting the task, so record returns normally in
        // every case.
        try {
            // Prefers the application context so the queued task does not hold an Activity;
            // returns silently when no context is given.
            val ctx = context?.applicationContext ?: context ?: return
            // The data lambda runs here on the executor thread after record has returned, while
            // atMs was fixed at call time; a throw from data or from append is logged and dropped.
            executor.execute {
                try {
                    logFor(ctx).append(type, data(), atMs)
                } catch (e: Throwable) {
                    Log.w(TAG, "native log: $type not recorded", e)
                }
            }
        } catch (_: Throwable) {
        }
    }

    /**
     * Batch read of the entries after [afterSeq], at most [MAX_READ]. The first
     * read of a process appends a `js_attached` marker carrying the boot id and
     * the time since process start.
     */
    fun read(context: Context?, afterSeq: Long, limit: Int): List<Map<String, Any?>> = safe {
        val ctx = context?.applicationContext ?: context
        // Opens the log synchronously on the caller's thread if warmUp or record have not already
        // done so.
        val log = ctx?.let { logFor(it) } ?: return@safe emptyList()
        if (!jsAttached) {
            jsAttached = true
            log.append(
                "js_attached",
                mapOf(
                    "boot_id" to bootId,
                    "since_launch_ms" to sinceProcessStartMs(),
                ),
            )
        }
        // Example: limit 5000 with afterSeq 10 asks the log for at most 1000 entries after seq 10.
        log.read(afterSeq, limit.coerceIn(0, MAX_READ)).map { it.toBridgeMap() }
    } ?: emptyList()

    /** Acknowledges the entries up to [uptoSeq]. */
    fun ack(context: Context?, uptoSeq: Long) {
        safe {
            // Because safe is inline, this return leaves ack itself when no context is given.
            val ctx = context?.applicationContext ?: context ?: return
            logFor(ctx).ack(uptoSeq)
        }
    }

    /** Opens the log off the caller's thread so a later [record] never pays the open cost. */
    fun warmUp(context: Context?) {
        try {
            val ctx = context?.applicationContext ?: context ?: return
            executor.execute {
                try {
                    // Called only for its side effect of opening the log and writing proc_launch.
                    logFor(ctx)
                } catch (e: Throwable) {
                    Log.w(TAG, "native log: warm-up failed", e)
                }
            }
        } catch (_: Throwable) {
        }
    }

    /** Screen-state probe. Safe no-op -> null. */
    fun interactive(context: Context): Boolean? = safe {
        (context.getSystemService(Context.POWER_SERVICE) as? PowerManager)?.isInteractive
    }

    /** Doze and power-save state at this instant. Both are safe no-op fields -> null. */
    fun powerState(context: Context): Map<String, Any?> {
        // Reads the same doze and power_save values as proc_launch, but at call time rather than
        // when the log was opened.
        val pm = safe { context.getSystemService(Context.POWER_SERVICE) as? PowerManager }
        return mapOf(
            "doze" to safe { pm?.isDeviceIdleMode },
            "power_save" to safe { pm?.isPowerSaveMode },
        )
    }

    /**
     * `true` when the OS would grant a full-screen intent to this app right now.
     * Android < 14 predates the special access and grants it by manifest alone.
     * Null when it cannot be read.
     */
    fun fullScreenAllowed(context: Context): Boolean? = safe {
        // canUseFullScreenIntent exists from API 34; a missing NotificationManager gives null
        // here, not true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            context.getSystemService(NotificationManager::class.java)
                ?.canUseFullScreenIntent()
        } else {
            true
        }
    }

    /**
     * Importance of the notification channel [channelId].
     * Null when the channel is unreadable or pre-26.
     */
    fun channelImportance(context: Context, channelId: String): Int? = safe {
        // Channels exist from API 26; an unknown channelId makes getNotificationChannel return
        // null, so the result is null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.getSystemService(NotificationManager::class.java)
                ?.getNotificationChannel(channelId)?.importance
        } else {
            null
        }
    }

    /** A Throwable's identity for error fields: "ClassName: message", trailing separators trimmed. */
    fun errorText(e: Throwable): String =
        "${e.javaClass.simpleName}: ${e.message ?: ""}".trimEnd(' ', ':')

    private fun logFor(app: Context): NativeEventLog {
        // Fast path without locking once the log has been published.
        log?.let { return it }
        return synchronized(openLock) {
            // Rechecks under the lock so two racing threads create only one NativeEventLog. The
            // log is published before proc_launch is appended, so a failed append still leaves a
            // usable log and proc_launch is tried once per process. If the constructor throws, log
            // stays null and the next call tries again.
            log ?: NativeEventLog(app.filesDir).also { opened ->
                log = opened
                try {
                    opened.append("proc_launch", procLaunchData(app))
                } catch (e: Throwable) {
                    Log.w(TAG, "native log: proc_launch not recorded", e)
                }
            }
        }
    }

    /**
     * Snapshot for the `proc_launch` entry: device, energy and notification state,
     * plus how this process was started and why the previous one died.
     *
     * Each field is read through [safe], so a failing read costs a null field
     * rather than the whole entry.
     */
    private fun procLaunchData(app: Context): Map<String, Any?> {
        // Any of these lookups may yield null, and every field below tolerates that by becoming
        // null.
        val pm = safe { app.getSystemService(Context.POWER_SERVICE) as? PowerManager }
        val am = safe { app.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager }
        val nm = safe { app.getSystemService(NotificationManager::class.java) }

        // battery_optimized negates isIgnoringBatteryOptimizations, so true means the app is still
        // under battery optimization.
        val data = mutableMapOf<String, Any?>(
            "boot_id" to bootId,
            "os" to "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})",
            "model" to Build.MODEL,
            "manufacturer" to Build.MANUFACTURER,
            "battery_optimized" to safe { pm?.isIgnoringBatteryOptimizations(app.packageName)?.not() },
            "power_save" to safe { pm?.isPowerSaveMode },
            "doze" to safe { pm?.isDeviceIdleMode },
            "bg_restricted" to safe {
                // isBackgroundRestricted exists from API 28.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) am?.isBackgroundRestricted else null
            },
            "standby_bucket" to safe {
                // Bucket values missing from bucketName still appear, as bucket_<value>.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    (app.getSystemService(Context.USAGE_STATS_SERVICE) as? UsageStatsManager)
                        ?.appStandbyBucket?.let(::bucketName)
                } else {
                    null
                }
            },
            "notif_enabled" to safe { nm?.areNotificationsEnabled() },
            "fsi_allowed" to fullScreenAllowed(app),
            "proc_age_ms" to sinceProcessStartMs(),
        )

        // Exit reasons need API 30; pid 0 asks for any process of this package, and with no record
        // the three last_exit keys are absent from the map rather than null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Only the single most recent exit record.
            safe { am?.getHistoricalProcessExitReasons(app.packageName, 0, 1)?.firstOrNull() }
                ?.let { ex ->
                    data["last_exit_reason"] = safe { exitReasonName(ex.reason) }
                    data["last_exit_at_ms"] = safe { ex.timestamp }
                    data["last_exit_desc"] = safe { ex.description }
                }
        }
        // Start reasons need API 35; with no record, start_reason is absent from the map.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            safe {
                am?.getHistoricalProcessStartReasons(1)?.firstOrNull()
            }?.let { st ->
                data["start_reason"] = safe { startReasonName(st.reason) }
            }
        }
        return data
    }

    /** Elapsed-realtime ms since this process started. */
    private fun sinceProcessStartMs(): Long? = safe {
        // Both readings use the elapsed-realtime clock, so the difference includes deep sleep; any
        // failure yields null.
        SystemClock.elapsedRealtime() - Process.getStartElapsedRealtime()
    }

    /**
     * Unknown values fall through to bucket_<n>, e.g. 50 gives bucket_50, so an unlisted bucket is
     * still recorded.
     */
    private fun bucketName(bucket: Int): String = when (bucket) {
        UsageStatsManager.STANDBY_BUCKET_ACTIVE -> "active"
        UsageStatsManager.STANDBY_BUCKET_WORKING_SET -> "working_set"
        UsageStatsManager.STANDBY_BUCKET_FREQUENT -> "frequent"
        UsageStatsManager.STANDBY_BUCKET_RARE -> "rare"
        UsageStatsManager.STANDBY_BUCKET_RESTRICTED -> "restricted"
        else -> "bucket_$bucket"
    }

    // ApplicationExitInfo.getReason() names.
    private fun exitReasonName(reason: Int): String = when (reason) {
        ApplicationExitInfo.REASON_EXIT_SELF -> "exit_self"
        ApplicationExitInfo.REASON_SIGNALED -> "signaled"
        ApplicationExitInfo.REASON_LOW_MEMORY -> "low_memory"
        ApplicationExitInfo.REASON_CRASH -> "crash"  // uncaught exception
        ApplicationExitInfo.REASON_CRASH_NATIVE -> "crash_native"
        ApplicationExitInfo.REASON_ANR -> "anr"
        ApplicationExitInfo.REASON_INITIALIZATION_FAILURE -> "initialization_failure"
        ApplicationExitInfo.REASON_PERMISSION_CHANGE -> "permission_change"
        ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE -> "excessive_resource_usage"
        ApplicationExitInfo.REASON_USER_REQUESTED -> "user_requested"
        ApplicationExitInfo.REASON_USER_STOPPED -> "user_stopped"
        ApplicationExitInfo.REASON_DEPENDENCY_DIED -> "dependency_died"
        ApplicationExitInfo.REASON_OTHER -> "other"
        ApplicationExitInfo.REASON_FREEZER -> "freezer"
        ApplicationExitInfo.REASON_PACKAGE_STATE_CHANGE -> "package_state_change"
        // Values beyond this table are kept as reason_<n> rather than dropped.
        ApplicationExitInfo.REASON_PACKAGE_UPDATED -> "package_updated"
        else -> "reason_$reason"
    }

    /**
     * Same fallback as exitReasonName: unlisted start reasons become reason_<n>, told apart from
     * exit reasons only by the field they land in.
     */
    private fun startReasonName(reason: Int): String = when (reason) {
        ApplicationStartInfo.START_REASON_ALARM -> "alarm"
        ApplicationStartInfo.START_REASON_BACKUP -> "backup"
        ApplicationStartInfo.START_REASON_BOOT_COMPLETE -> "boot_complete"
        ApplicationStartInfo.START_REASON_BROADCAST -> "broadcast"
        ApplicationStartInfo.START_REASON_CONTENT_PROVIDER -> "content_provider"
        ApplicationStartInfo.START_REASON_JOB -> "job"
        ApplicationStartInfo.START_REASON_LAUNCHER -> "launcher"
        ApplicationStartInfo.START_REASON_LAUNCHER_RECENTS -> "launcher_recents"
        ApplicationStartInfo.START_REASON_OTHER -> "other"
        ApplicationStartInfo.START_REASON_PUSH -> "push"
        ApplicationStartInfo.START_REASON_SERVICE -> "service"
        ApplicationStartInfo.START_REASON_START_ACTIVITY -> "start_activity"
        else -> "reason_$reason"
    }

    /** Log entry -> RN bridge map (Long numbers as Double). */
    private fun NativeEventLog.Entry.toBridgeMap(): Map<String, Any?> = mapOf(
        "seq" to seq.toDouble(),
        "id" to id,
        "atMs" to atMs.toDouble(),
        "type" to type,
        "data" to data.mapValues { (_, v) -> if (v is Long) v.toDouble() else v },
    )

    /**
     * Turns every Throwable, including Errors, into null; being inline, a return inside the block
     * exits the enclosing function, which ack relies on.
     */
    private inline fun <T> safe(block: () -> T?): T? = try {
        block()
    } catch (_: Throwable) {
        null
    }
}
