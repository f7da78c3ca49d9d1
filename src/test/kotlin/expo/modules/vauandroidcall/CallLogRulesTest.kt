package expo.modules.vauandroidcall

import java.io.File
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class CallLogRulesTest {
  private val app = RuntimeEnvironment.getApplication()

  @Test
  fun ringExpiryVerdicts() {
    val wall = 1_700_000_070_000L
    val elapsed = 300_000L
    val day = RingExpiry.SAMPLE_MAX_AGE_MS
    // The server's clock runs 5 s ahead, measured just now.
    val samples = mapOf("chat.example" to RingExpiry.sample(wall + 5_000, wall, elapsed)!!)
    val sent = 1_700_000_000_000L // 75 s old on the server's clock
    fun verdict(sentAt: String?, key: String? = "chat.example", google: Long = 0, nowWall: Long = wall,
      nowElapsed: Long = elapsed) =
      RingExpiry.decide(sentAt, key, samples, google, nowWall, nowElapsed).let { "${it.verdict} ${it.expired}" }
    assertEquals("expired true", verdict("$sent", google = sent + RingExpiry.GOOGLE_SKEW_MS))
    assertEquals("fresh false", verdict("${wall + 5_000 - RingExpiry.MAX_AGE_MS}"))
    assertEquals("implausible_age false", verdict("${wall + 5_000 - RingExpiry.MAX_PLAUSIBLE_AGE_MS - 1}"))
    assertEquals("google_skew false", verdict("$sent", google = sent + RingExpiry.GOOGLE_SKEW_MS + 1))
    assertEquals("no_sent_at false", verdict(null))
    assertEquals("no_sent_at false", verdict("999999999999"))
    assertEquals("no_server false", verdict("$sent", key = null))
    assertEquals("no_offset false", verdict("$sent", key = "other.example"))
    assertEquals("clock_changed false", verdict("$sent", nowWall = wall + 60_000))
    assertEquals("offset_stale false", verdict("$sent", nowWall = wall + day + 1, nowElapsed = elapsed + day + 1))
  }

  @Test
  fun nativeEventLogTrimsAndKeepsCountingAfterAck() {
    val dir = File(app.filesDir, "rules-log")
    val log = NativeEventLog(dir, maxEntries = 10)
    assertEquals(-1L, log.append("Call.Start"))
    repeat(11) { log.append("tick", mapOf("n" to it)) }
    // Past the cap the oldest go, down to 9/10 of it less one, and a marker says how many.
    val entries = log.read(0, 100)
    assertEquals((4L..12L).toList(), entries.map { it.seq })
    assertEquals("log_trimmed", entries.last().type)
    assertEquals(3L, entries.last().data["dropped"])
    assertEquals(listOf(10L, 11L), log.read(9, 2).map { it.seq })
    log.ack(12)
    assertEquals(emptyList<Any>(), log.read(0, 100))
    assertEquals(13L, log.append("tock"))
    log.ack(13)
    // A new process reads on from the watermark, though the file is empty.
    assertEquals(14L, NativeEventLog(dir).append("tock"))
  }

  @Test
  fun flatJsonRoundTripAndCaps() {
    val data = linkedMapOf<String, Any?>("text" to "a\"b\nc", "long" to "x".repeat(600), "none" to null,
      "flag" to true, "small" to 7, "big" to (1L shl 40), "ratio" to 0.5)
    repeat(40) { data["k$it"] = it }
    val line = FlatJson.encodeEntry(5, "id-1", 1_700_000_000_000, "call.start", data)
    assertFalse(line.contains('\n'))
    val parsed = FlatJson.parse(line)
    assertEquals(listOf(5L, "id-1", 1_700_000_000_000L, "call.start"),
      listOf(parsed["seq"], parsed["id"], parsed["atMs"], parsed["type"]))
    val back = parsed["data"] as Map<*, *>
    assertEquals(NativeEventLog.MAX_DATA_KEYS, back.size)
    assertEquals(data.keys.take(NativeEventLog.MAX_DATA_KEYS), back.keys.toList())
    assertEquals("x".repeat(NativeEventLog.MAX_STRING_CHARS), back["long"])
    assertEquals(listOf("a\"b\nc", null, true, 7L, 1L shl 40, 0.5),
      listOf("text", "none", "flag", "small", "big", "ratio").map { back[it] })
    assertTrue(back.containsKey("none"))
    // The receipt body nests its data map.
    val body = FlatJson.encodeObject(mapOf("rcpt" to "r-1", "data" to mapOf("ok" to true, "ms" to 12)))
    assertEquals(mapOf("rcpt" to "r-1", "data" to mapOf("ok" to true, "ms" to 12L)), FlatJson.parse(body))
  }

  @Test
  fun notifierDedupesReplaysAndKeepsServerCancelsAcrossARestart() {
    freshProcess(app)
    fun rings(uuid: String, grant: String? = null): Boolean {
      IncomingCallNotifier.show(app, uuid, 1, "A", false, grant = grant)
      return shadowOf(app).nextStartedService != null
    }
    val granted = UUID.randomUUID().toString()
    assertTrue(rings(granted, grant = "g"))
    // The socket's copy of a ring already shown with its grant is dropped, whatever the case.
    assertFalse(rings(granted.uppercase()))
    assertTrue(rings(granted, grant = "g"))

    val (ended, noReason, busy, local) = List(4) { UUID.randomUUID().toString() }
    IncomingCallNotifier.hide(app, ended, byServer = true, reason = "ended")
    IncomingCallNotifier.hide(app, noReason, byServer = true)
    IncomingCallNotifier.hide(app, busy, byServer = true, reason = "busy")
    IncomingCallNotifier.hide(app, local)
    assertFalse(rings(local))
    // A new process forgets the tombstones in memory; only the server's final cancels stay.
    ReflectionHelpers.getStaticField<MutableMap<String, Long>>(IncomingCallNotifier::class.java, "recentlyCancelled")
      .clear()
    assertEquals(listOf(false, false, true, true), listOf(ended, noReason, busy, local).map { rings(it) })

    val answered = UUID.randomUUID().toString()
    assertTrue(IncomingCallNotifier.markAnswered(app, answered))
    assertFalse(IncomingCallNotifier.markAnswered(app, answered.uppercase()))
  }
}
