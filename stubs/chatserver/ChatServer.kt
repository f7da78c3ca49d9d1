/*
 * Stand-in for the chat server, which cannot be had here: an HTTPS server on 127.0.0.1 that records
 * every POST it gets (path and JSON body) and answers 200 with a real Date header (the JDK's server
 * writes it). It serves the push receipts (rcpt_url, any path) and the declines
 * (POST {api_base}/calls/{call_uuid}/decline). Its key is localhost.p12 beside this file, whose
 * certificate names 127.0.0.1 and localhost; the JVM trusts it through the system properties
 * javax.net.ssl.trustStore and javax.net.ssl.trustStorePassword, not through code.
 */
package chatserver

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.FileInputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class ChatServer(
  // The same file serves as the JVM's trust store, so its setting names it when present.
  private val keyStorePath: String =
    System.getProperty("javax.net.ssl.trustStore") ?: "stubs/chatserver/localhost.p12",
  private val password: String = "changeit",
) {
  class Request(val path: String, val body: String) {
    override fun toString() = "POST $path $body"
  }

  private val recorded = CopyOnWriteArrayList<Request>()
  private var server: HttpsServer? = null

  /** https://127.0.0.1:<port>, without a trailing slash; valid after start. */
  val baseUrl: String
    get() = "https://127.0.0.1:${server!!.address.port}"

  /** Every POST recorded so far, in arrival order. */
  val requests: List<Request>
    get() = recorded.toList()

  /** Listens on an ephemeral port of 127.0.0.1. */
  fun start(): ChatServer {
    val keyStore = KeyStore.getInstance("PKCS12")
    FileInputStream(keyStorePath).use { keyStore.load(it, password.toCharArray()) }
    val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
      .apply { init(keyStore, password.toCharArray()) }.keyManagers
    val ssl = SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) }
    server = HttpsServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0).apply {
      httpsConfigurator = HttpsConfigurator(ssl)
      createContext("/") { exchange ->
        try {
          val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
          if (exchange.requestMethod == "POST") recorded += Request(exchange.requestURI.path, body)
          exchange.sendResponseHeaders(200, -1)
        } finally {
          exchange.close()
        }
      }
      start()
    }
    return this
  }

  /** Waits up to [timeoutMs] until at least [count] POSTs are recorded; returns all recorded. */
  fun awaitRequests(count: Int, timeoutMs: Long = 5000): List<Request> {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (recorded.size < count && System.currentTimeMillis() < deadline) Thread.sleep(20)
    return recorded.toList()
  }

  fun stop() {
    server?.stop(0)
    server = null
  }
}
