/*
 * Turns an incoming push's data map into a receipt target, builds the JSON receipt body and posts
 * it once over HTTPS, returning the status and the server's Date for the caller to log. target
 * must succeed first to supply the receipt id and a vetted URL. body and post are then separate
 * steps that the caller chains.
 */
package expo.modules.vauandroidcall

import java.io.IOException
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL

/**
 * Receipt confirming that a push was delivered to this device.
 *
 * Pure data-payload parsing plus one HTTPS POST, returning facts for the
 * caller to log.
 */
internal object PushReceipt {
    /**
     * Connect and read timeouts are separate, so a stalled server can block the caller for about 8
     * seconds in each phase.
     */
    private const val CONNECT_TIMEOUT_MS = 8000
    private const val READ_TIMEOUT_MS = 8000

    class Target(val rcpt: String, val url: String)

    /**
     * serverDateMs is null when the response carried no usable Date header.
     */
    class Response(val status: Int, val serverDateMs: Long?)

    /**
     * Builds a receipt target from a push's DATA payload, or null when the push
     * carried none. Fail-closed: a missing or empty receipt id, or a URL that is
     * not HTTPS with a host -> null.
     */
    fun target(data: Map<String, String>): Target? {
        val rcpt = data["rcpt"]?.takeIf { it.isNotEmpty() } ?: return null
        val url = data["rcpt_url"]?.takeIf(::isHttpsWithHost) ?: return null
        return Target(rcpt, url)
    }

    /** Receipt body: receipt id, delivery time, transport, platform, app version and extra data. */
    fun body(rcpt: String, deliveredAtMs: Long, appVersion: String?, data: Map<String, Any?>): String =
        FlatJson.encodeObject(
            linkedMapOf<String, Any?>(
                "rcpt" to rcpt,
                "delivered_at_ms" to deliveredAtMs,
                "via" to "fcm",
                "platform" to "android",
                "app_version" to appVersion,
                "data" to data,
            ),
        )

    /** Blocking POST. Throws on transport failure. */
    @Throws(IOException::class)
    fun post(url: String, body: String): Response {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.connectTimeout = CONNECT_TIMEOUT_MS
        connection.readTimeout = READ_TIMEOUT_MS
        // Redirects are not followed, so a 3xx comes back as the status instead of the body being
        // sent elsewhere.
        connection.instanceFollowRedirects = false
        connection.setRequestProperty("Content-Type", "application/json")
        connection.setRequestProperty("Accept", "application/json")
        try {
            OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use { writer ->
                writer.write(body)
            }
            // The response body is never read; only the status and the Date header.
            val status = connection.responseCode
            // getDate returns 0 when the Date header is absent, which becomes null here.
            val serverDateMs = connection.date.takeIf { it > 0 }
            return Response(status, serverDateMs)
        } finally {
            // Runs both on success and when writing the body or reading the status throws.
            connection.disconnect()
        }
    }

    private fun isHttpsWithHost(url: String): Boolean {
        if (!url.startsWith("https://")) return false
        return try {
            !URL(url).host.isNullOrBlank()
        } catch (_: Exception) {
            false
        }
    }
}
