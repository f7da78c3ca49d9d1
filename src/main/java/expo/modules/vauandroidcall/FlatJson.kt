/*
 * One-line JSON codec of the native event log and the push receipt body, on Android's org.json.
 * An entry is seq, id, atMs, type and a data map of plain values, capped before it is written.
 * org.json reads small whole numbers back as Int, so parse hands every whole number back as a
 * Long, which is what the log's readers expect of seq and atMs.
 */
package expo.modules.vauandroidcall

import org.json.JSONObject

internal object FlatJson {
  /** One log line. data keeps its first MAX_DATA_KEYS keys, with strings cut to MAX_STRING_CHARS. */
  fun encodeEntry(seq: Long, id: String, atMs: Long, type: String, data: Map<String, Any?>): String {
    val capped = data.entries.take(NativeEventLog.MAX_DATA_KEYS).associate { (key, value) ->
      key to if (value is String) value.take(NativeEventLog.MAX_STRING_CHARS) else value
    }
    return encodeObject(
      linkedMapOf("seq" to seq, "id" to id, "atMs" to atMs, "type" to type, "data" to capped),
    )
  }

  /** [map] as one line of JSON; a nested map becomes a nested object, and a null stays null. */
  fun encodeObject(map: Map<String, Any?>): String = toJson(map).toString()

  /** A line of [encodeObject] back as a map. Throws when the line is not a JSON object. */
  fun parse(line: String): Map<String, Any?> = fromJson(JSONObject(line))

  private fun toJson(map: Map<*, *>): JSONObject = JSONObject().apply {
    map.forEach { (key, value) ->
      put(key.toString(), if (value is Map<*, *>) toJson(value) else value ?: JSONObject.NULL)
    }
  }

  private fun fromJson(json: JSONObject): Map<String, Any?> =
    json.keys().asSequence().associateWith { key ->
      when (val value = json.get(key)) {
        JSONObject.NULL -> null
        is JSONObject -> fromJson(value)
        is Int -> value.toLong()
        else -> value
      }
    }
}
