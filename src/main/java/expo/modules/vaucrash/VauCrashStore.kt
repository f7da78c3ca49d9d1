/*
 * Saves crash reports as JSON files in a private directory and keeps process exit records as a
 * JSON array in shared preferences. At startup the listener calls collectProcessExits, then
 * collectExitReasons; the JavaScript module later calls consumeAll and consumeProcessExits, which
 * return the saved data and delete it. Each collector keeps its own timestamp watermark so that
 * each exit is read only once. Errors are swallowed throughout, so crash capture never throws into
 * the caller.
 */
package expo.modules.vaucrash

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Crash reports are persisted into app-internal storage and consumed on the next launch.
 */
object VauCrashStore {
  private const val DIR = "vau-crash"
  private const val PREFS = "vau_crash_store"
  private const val KEY_LAST_EXIT_TS = "last_exit_reason_ts"
  private const val KEY_LAST_PROCESS_EXIT_TS = "last_process_exit_ts"
  private const val KEY_PENDING_PROCESS_EXITS = "pending_process_exits"
  /**
   * Caps both the number of exits requested by collectExitReasons and the length of the pending
   * list.
   */
  private const val PROCESS_EXITS_MAX = 20

  /**
   * mkdirs makes sure the directory exists before any write or listing.
   */
  private fun dir(context: Context): File = File(context.filesDir, DIR).apply { mkdirs() }

  /**
   * Gives a label such as "1.2.0 (42)", using longVersionCode on API 28+; it falls back to
   * "unknown" if the lookup throws.
   */
  fun appVersionLabel(context: Context): String =
    try {
      val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
      val code =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) packageInfo.longVersionCode
        else @Suppress("DEPRECATION") packageInfo.versionCode.toLong()
      "${packageInfo.versionName} ($code)"
    } catch (_: Exception) {
      "unknown"
    }

  /**
   * This runs inside the uncaught handler, so any failure, an Error such as running out of memory
   * included, is swallowed and the previous handler is still reached.
   */
  fun writeJavaCrash(context: Context, throwable: Throwable) {
    try {
      writeReport(
        context,
        kind = "java",
        message = "${throwable.javaClass.name}: ${throwable.message ?: ""}",
        stack = throwable.stackTraceToString(),
        ts = System.currentTimeMillis()
      )
    } catch (_: Throwable) {
    }
  }

  /**
   * On Android 11+, writes a report for each native crash or ANR exit recorded since the
   * last check and advances the stored timestamp watermark.
   */
  fun collectExitReasons(context: Context) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return
    try {
      val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
      // With no watermark, since is 0 and every native crash or ANR in the history is reported
      // once.
      val since = prefs.getLong(KEY_LAST_EXIT_TS, 0L)
      var maxTs = since
      val activityManager =
        context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager ?: return
      for (info in activityManager.getHistoricalProcessExitReasons(null, 0, PROCESS_EXITS_MAX)) {
        if (info.timestamp > maxTs) maxTs = info.timestamp
        // maxTs is updated before this check, so the watermark advances past every newer exit,
        // including exits of reasons that are skipped.
        if (info.timestamp <= since) continue
        val kind = when (info.reason) {
          ApplicationExitInfo.REASON_CRASH_NATIVE -> "native"
          ApplicationExitInfo.REASON_ANR -> "anr"
          else -> continue
        }
        // A trace that is missing or unreadable becomes an empty stack rather than dropping the
        // report.
        val trace = try {
          info.traceInputStream?.bufferedReader()?.use { it.readText() } ?: ""
        } catch (_: Exception) {
          ""
        }
        writeReport(
          context,
          kind = kind,
          message = "ApplicationExitInfo: reason=${info.reason} description=${info.description ?: ""}",
          stack = trace,
          ts = info.timestamp
        )
      }
      // Writes the preference only when a newer exit was seen.
      if (maxTs != since) {
        prefs.edit().putLong(KEY_LAST_EXIT_TS, maxTs).apply()
      }
    } catch (_: Exception) {
    }
  }

  /**
   * On Android 11+, appends the process exits recorded since the last check to a pending
   * list in shared preferences, to be read by [consumeProcessExits].
   */
  @Synchronized
  fun collectProcessExits(context: Context) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return
    try {
      val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
      // Falls back to the other collector's watermark when this feature's own key has not yet been
      // written.
      val since = prefs.getLong(
        KEY_LAST_PROCESS_EXIT_TS,
        prefs.getLong(KEY_LAST_EXIT_TS, 0L)
      )
      val activityManager =
        context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager ?: return
      val exits = activityManager.getHistoricalProcessExitReasons(context.packageName, 0, 10)
      // On the very first launch neither key exists yet, because this method runs before
      // collectExitReasons.
      if (!prefs.contains(KEY_LAST_PROCESS_EXIT_TS) && !prefs.contains(KEY_LAST_EXIT_TS)) {
        // First run of this feature: record the high-water mark, collect nothing.
        prefs.edit().putLong(KEY_LAST_PROCESS_EXIT_TS, exits.maxOfOrNull { it.timestamp } ?: 0L).apply()
        return
      }
      // A corrupt stored list is replaced by an empty one rather than failing the whole
      // collection.
      val pending = try {
        JSONArray(prefs.getString(KEY_PENDING_PROCESS_EXITS, "[]"))
      } catch (_: Exception) {
        JSONArray()
      }
      var maxTs = since
      // The platform lists exits newest first, so reversing appends them oldest first and trimming
      // keeps the newest. Example: since=1000 and timestamps 1500, 1200, 900 give appends 1200
      // then 1500, and maxTs=1500.
      for (info in exits.asReversed()) {
        if (info.timestamp <= since) continue
        if (info.timestamp > maxTs) maxTs = info.timestamp
        pending.put(
          JSONObject().apply {
            put("reason", info.reason)
            put("status", info.status)
            put("importance", info.importance)
            // The description is cut to 300 characters to bound the stored size.
            put("description", (info.description ?: "").take(300))
            put("timestamp", info.timestamp)
            put("pss", info.pss)
            put("rss", info.rss)
          }
        )
      }
      // With nothing new and a watermark already stored, the method returns without writing; if
      // only the fallback key existed, it still writes its own key.
      if (maxTs == since && prefs.contains(KEY_LAST_PROCESS_EXIT_TS)) return
      // Keep only the newest PROCESS_EXITS_MAX entries.
      val trimmed = JSONArray()
      // Example: with 25 pending entries, the loop copies indices 5 to 24.
      for (i in maxOf(0, pending.length() - PROCESS_EXITS_MAX) until pending.length()) {
        trimmed.put(pending.get(i))
      }
      prefs.edit()
        .putLong(KEY_LAST_PROCESS_EXIT_TS, maxTs)
        .putString(KEY_PENDING_PROCESS_EXITS, trimmed.toString())
        .apply()
    } catch (_: Exception) {
    }
  }

  /**
   * Shares the object lock with collectProcessExits, so a read-and-clear cannot interleave with an
   * append.
   */
  @Synchronized
  fun consumeProcessExits(context: Context): List<Map<String, Any?>> {
    val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    val json = prefs.getString(KEY_PENDING_PROCESS_EXITS, null) ?: return emptyList()
    // The key is removed before parsing, so malformed data is discarded rather than returned again
    // on the next call.
    prefs.edit().remove(KEY_PENDING_PROCESS_EXITS).apply()
    return try {
      val pending = JSONArray(json)
      (0 until pending.length()).map { i ->
        val o = pending.getJSONObject(i)
        mapOf(
          "reason" to o.optInt("reason"),
          "status" to o.optInt("status"),
          "importance" to o.optInt("importance"),
          "description" to o.optString("description", ""),
          "timestamp" to o.optLong("timestamp"),
          "pss" to o.optLong("pss"),
          "rss" to o.optLong("rss")
        )
      }
    } catch (_: Exception) {
      emptyList()
    }
  }

  /**
   * Caps message and stack at 500 and 4000 characters, and records the app version current at
   * write time.
   */
  private fun writeReport(context: Context, kind: String, message: String, stack: String, ts: Long) {
    try {
      val json = JSONObject().apply {
        put("kind", kind)
        put("message", message.take(500))
        put("stack", stack.take(4000))
        put("ts", ts)
        put("appVersion", appVersionLabel(context))
      }
      // The random suffix keeps two reports of the same kind and timestamp from overwriting each
      // other.
      File(dir(context), "$kind-$ts-${(0..999999).random()}.json").writeText(json.toString())
    } catch (_: Exception) {
    }
  }

  /**
   * A null listing, such as from an I/O error, gives an empty list.
   */
  fun consumeAll(context: Context): List<VauCrashReport> =
    dir(context).listFiles { f -> f.extension == "json" }?.mapNotNull { file ->
      try {
        parseReport(file.readText())
      } catch (_: Exception) {
        null
      } finally {
        // The file is deleted even when parsing fails, so a bad file is not retried on each
        // launch.
        file.delete()
      }
    } ?: emptyList()

  /**
   * A missing ts defaults to the parse time, and appVersion is null when the key is absent or JSON
   * null.
   */
  private fun parseReport(json: String): VauCrashReport? =
    try {
      JSONObject(json).let {
        VauCrashReport(
          kind = it.optString("kind", "java"),
          message = it.optString("message", ""),
          stack = it.optString("stack", ""),
          ts = it.optLong("ts", System.currentTimeMillis()),
          appVersion = if (it.isNull("appVersion")) null else it.optString("appVersion", null)
        )
      }
    } catch (_: Exception) {
      null
    }
}
