/*
 * Keeps an append-only log of call events as one encoded line per entry, and gives each entry a
 * sequence number that only grows. The number outlives acks and trims because it is also stored in
 * a separate watermark file. On the first call, open() loads the counters from disk: the line
 * count, the byte count and the highest seq. append writes a line and trims the oldest entries
 * once either cap is passed. read pages forward from a seq, and ack deletes every entry up to a
 * seq by rewriting the file.
 */
package expo.modules.vauandroidcall

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.security.MessageDigest
import java.util.UUID
import kotlin.math.max

/** Persistent, ordered, bounded native call-event log.
 *  JSONL file + a persisted seq watermark. Reuses `FlatJson.encodeEntry`/`parse` for the
 *  whole-line flat codec. Every mutation runs under `synchronized`; failures are internal
 *  (`append` → -1; `read`/`ack` → empty/no-op), never thrown to the caller.
 */
class NativeEventLog(
  private val dir: File,
  private val maxEntries: Int = MAX_ENTRIES,
  private val maxBytes: Long = MAX_BYTES,
  private val clock: () -> Long = { System.currentTimeMillis() },
) {
  private val file = File(dir, FILE_NAME)
  private val seqFile = File(dir, SEQ_FILE_NAME)
  private val lock = Any()

  // Set once open() has loaded the counters from disk. It is cleared when an append fails, so the
  // next call reloads them instead of trusting counters that may be stale.
  private var opened = false
  private var lineCount = 0
  private var byteCount = 0L
  // Starts from the larger of the watermark and the highest seq in the file, and never moves back.
  // So a seq is not reused even after ack has emptied the log.
  private var lastSeq = 0L

  fun append(
    type: String,
    data: Map<String, Any?> = emptyMap(),
    atMs: Long = clock(),
    id: String = newId(),
  ): Long = synchronized(lock) {
    // A type that fails TYPE_RE is rejected before any disk access. For example, "Call.Start"
    // fails because of its capitals.
    if (!TYPE_RE.matches(type)) return@synchronized -1
    try {
      open()
      val assignedSeq = writeLine(type, data, atMs, id)
      // Caps are checked only after the write, so the file can go one line over a cap until trim
      // runs.
      if (lineCount > maxEntries || byteCount > maxBytes) trim()
      assignedSeq
    } catch (_: Exception) {
      opened = false
      -1
    }
  }

  fun read(afterSeq: Long, limit: Int): List<Entry> = synchronized(lock) {
    if (limit <= 0) return@synchronized emptyList()
    try {
      open()
      val result = ArrayList<Entry>()
      for (line in readLines()) {
        val entry = parseEntry(line) ?: continue
        // Lines are scanned in file order, which is ascending seq because appends only add to the
        // end.
        if (entry.seq <= afterSeq) continue
        result.add(entry)
        if (result.size >= limit) break
      }
      result
    } catch (_: Exception) {
      emptyList()
    }
  }

  fun ack(uptoSeq: Long) = synchronized(lock) {
    try {
      open()
      val lines = readLines()
      // A line that cannot be parsed gets Long.MIN_VALUE, so any ack drops it.
      val survivors = lines.filter { (parseEntry(it)?.seq ?: Long.MIN_VALUE) > uptoSeq }
      if (survivors.size != lines.size) rewrite(survivors)
    } catch (_: Exception) {
      // best-effort
    }
  }

  private fun open() {
    if (opened) return
    if (!dir.isDirectory && !dir.mkdirs()) throw IOException("native log dir unavailable")
    var maxSeq = 0L
    if (file.exists()) {
      // A final line with no newline, as left by an interrupted write, is cut off before counting.
      dropBrokenTail()
      val lines = readLines()
      for (line in lines) {
        val entry = parseEntry(line) ?: continue
        if (entry.seq > maxSeq) maxSeq = entry.seq
      }
      lineCount = lines.size
      byteCount = file.length()
    } else {
      lineCount = 0
      byteCount = 0L
    }
    lastSeq = max(lastSeq, max(readSeqMark(), maxSeq))
    opened = true
  }

  private fun dropBrokenTail() {
    val bytes = file.readBytes()
    if (bytes.isEmpty() || bytes.last() == NEWLINE) return
    // When there is no newline at all, lastIndexOf gives -1, so the length becomes 0 and the whole
    // file is cleared.
    val lastBreak = bytes.lastIndexOf(NEWLINE) + 1
    RandomAccessFile(file, "rw").use { it.setLength(lastBreak.toLong()) }
  }

  private fun readLines(): List<String> {
    if (!file.exists()) return emptyList()
    return file.readLines().filter { it.isNotBlank() }
  }

  /** Writes one line and returns its assigned seq. */
  private fun writeLine(type: String, data: Map<String, Any?>, atMs: Long, id: String): Long {
    // lastSeq advances only after the append succeeds, so a failed write does not use up a seq.
    val assignedSeq = lastSeq + 1
    val line = FlatJson.encodeEntry(assignedSeq, id, atMs, type, data) + "\n"
    val bytes = line.toByteArray(Charsets.UTF_8)
    FileOutputStream(file, true).use { it.write(bytes) }
    lastSeq = assignedSeq
    lineCount += 1
    byteCount += bytes.size
    writeSeqMark(assignedSeq)
    return assignedSeq
  }

  private fun trim() {
    val lines = readLines()
    // The +1 counts the newline that rewrite adds back.
    val lineBytes = lines.map { it.toByteArray(Charsets.UTF_8).size + 1L }
    // Trim down to 9/10 of each cap, leaving room for the trim marker line.
    val targetEntries = maxEntries * 9 / 10 - 1
    val targetBytes = maxBytes * 9 / 10 - TRIM_LINE_RESERVE_BYTES
    var totalBytes = lineBytes.sum()
    var dropped = 0
    // Drops the oldest lines until both the entry target and the byte target are met.
    while (dropped < lines.size && (lines.size - dropped > targetEntries || totalBytes > targetBytes)) {
      totalBytes -= lineBytes[dropped]
      dropped += 1
    }
    rewrite(lines.subList(dropped, lines.size))
    // Runs after rewrite has reset the counters, so the marker's line and bytes are added to the
    // trimmed totals, and the marker takes the next seq.
    writeLine("log_trimmed", mapOf("dropped" to dropped), clock(), newId())
  }

  private fun rewrite(lines: List<String>) {
    val tmp = File(dir, "vau_native_log.jsonl.tmp")
    // Writes to a temp file and syncs it before renaming, so the log is replaced as a whole.
    val payload = buildString { lines.forEach { append(it).append('\n') } }
    val bytes = payload.toByteArray(Charsets.UTF_8)
    FileOutputStream(tmp).use { out ->
      out.write(bytes)
      out.fd.sync()
    }
    if (!tmp.renameTo(file)) {
      tmp.delete()
      throw IOException("native log rename failed")
    }
    lineCount = lines.size
    byteCount = bytes.size.toLong()
  }

  // A missing or unreadable watermark counts as 0, so the file's highest seq decides.
  private fun readSeqMark(): Long = try {
    if (seqFile.exists()) seqFile.readText().trim().toLong() else 0L
  } catch (_: Exception) {
    0L
  }

  private fun writeSeqMark(seq: Long) {
    try {
      val tmp = File(dir, "vau_native_log.seq.tmp")
      tmp.writeText(seq.toString())
      if (!tmp.renameTo(seqFile)) tmp.delete()
    } catch (_: Exception) {
      // advisory watermark
    }
  }

  private fun parseEntry(line: String): Entry? {
    return try {
      val parsed = FlatJson.parse(line) as? Map<*, *> ?: return null
      // Entries whose seq or atMs is not a Long, or that lack id or type, are skipped.
      val seq = parsed["seq"] as? Long ?: return null
      val id = parsed["id"] as? String ?: return null
      val atMs = parsed["atMs"] as? Long ?: return null
      val type = parsed["type"] as? String ?: return null
      // Keys that are not strings are dropped, and a missing data field becomes an empty map.
      val data = (parsed["data"] as? Map<*, *>)?.entries
        ?.mapNotNull { (key, value) -> (key as? String)?.let { it to value } }
        ?.toMap()
      Entry(seq, id, atMs, type, data ?: emptyMap())
    } catch (_: Exception) {
      null
    }
  }

  class Entry(
    val seq: Long,
    val id: String,
    val atMs: Long,
    val type: String,
    val data: Map<String, Any?>,
  )

  companion object {
    const val FILE_NAME = "vau_native_log.jsonl"
    const val SEQ_FILE_NAME = "vau_native_log.seq"
    const val MAX_ENTRIES = 2000
    const val MAX_BYTES = 512 * 1024L
    const val MAX_STRING_CHARS = 500
    const val MAX_DATA_KEYS = 40
    private const val TRIM_LINE_RESERVE_BYTES = 256L
    private val TYPE_RE = Regex("^[a-z0-9_.]{1,64}$")
    private const val NEWLINE: Byte = '\n'.code.toByte()

    /**
     * Gives each entry a lowercase random UUID as its id when the caller passes none.
     */
    fun newId(): String = UUID.randomUUID().toString().lowercase()
  }
}

/** tokenTag = first 8 lowercase-hex chars of SHA-256(token). */
fun tokenTag(token: String): String = MessageDigest.getInstance("SHA-256")
  .digest(token.toByteArray())
  .joinToString("") { "%02x".format(it) }
  .take(8)
