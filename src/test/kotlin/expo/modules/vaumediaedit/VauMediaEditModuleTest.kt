/*
 * Runs trimMedia and concatMedia through the React host over media that exists only in memory. Two
 * Robolectric shadows take the platform's place: TimedMediaExtractor serves tracks from the static
 * sources map keyed by path, and RecordingMediaMuxer notes each written sample before letting
 * Robolectric's muxer put the bytes in the output file. Each sample's data is its tag plus its
 * time in ms, so the recorded list shows which samples were kept, in what order, and how their
 * times were shifted. Both static stores are cleared before every test.
 */
package expo.modules.vaumediaedit

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.net.Uri
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.torrovo.chat.MainActivity
import java.io.File
import java.nio.ByteBuffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowMediaMuxer
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

/**
 * timeUs is in microseconds, and sync marks a sample the extractor can seek to.
 */
class Sample(val timeUs: Long, val sync: Boolean, val data: ByteArray)

class Track(val format: MediaFormat, val samples: List<Sample>)

/**
 * MediaExtractor over tracks that the test makes: Robolectric's ShadowMediaExtractor has no sample times, sync
 * flags or seeking and selects one track at a time. Selected tracks interleave by sample time.
 */
@Implements(MediaExtractor::class)
class TimedMediaExtractor {
  companion object {
    /**
     * Static, so tracks the test builds reach the extractor instances the module creates. Keys are
     * the paths handed to setDataSource.
     */
    val sources = HashMap<String, List<Track>>()
  }

  private var tracks = emptyList<Track>()
  /**
   * next[i] is the index of track i's next unread sample.
   */
  private var next = IntArray(0)
  /**
   * A sorted set, so the tie-break in getSampleTrackIndex goes to the lowest track index.
   */
  private val selected = sortedSetOf<Int>()

  @Implementation fun setDataSource(path: String) {
    // getValue throws for a path that no test registered.
    tracks = sources.getValue(path)
    next = IntArray(tracks.size)
  }

  @Implementation fun getTrackCount() = tracks.size

  @Implementation fun getTrackFormat(index: Int) = tracks[index].format

  @Implementation fun selectTrack(index: Int) { selected += index }

  @Implementation fun unselectTrack(index: Int) { selected -= index }

  /**
   * Of the selected tracks with samples left, picks the one whose next sample is earliest;
   * minByOrNull keeps the first of equal times, so video at 500 ms comes before audio at 500 ms.
   * Returns -1 when nothing is selected or every selected track is used up.
   */
  @Implementation fun getSampleTrackIndex() =
    selected.filter { next[it] < tracks[it].samples.size }.minByOrNull { tracks[it].samples[next[it]].timeUs } ?: -1

  private fun sample() = getSampleTrackIndex().takeIf { it >= 0 }?.let { tracks[it].samples[next[it]] }

  @Implementation fun getSampleTime() = sample()?.timeUs ?: -1L

  @Implementation fun getSampleFlags() = if (sample()?.sync == true) MediaExtractor.SAMPLE_FLAG_SYNC else 0

  /**
   * put moves the position past the data; limit and position are then reset so the buffer spans
   * exactly this sample from offset.
   */
  @Implementation fun readSampleData(buffer: ByteBuffer, offset: Int): Int {
    val data = sample()?.data ?: return -1
    buffer.position(offset)
    buffer.put(data).limit(offset + data.size).position(offset)
    return data.size
  }

  /**
   * Moves only the track at the front and reports whether any selected track has samples left.
   */
  @Implementation fun advance(): Boolean {
    val track = getSampleTrackIndex().takeIf { it >= 0 } ?: return false
    next[track]++
    return getSampleTrackIndex() >= 0
  }

  /**
   * For each selected track, finds the nearest sync sample at or before the time and at or after
   * it, falling back to the first or last sync sample; a tie goes to the earlier one. With syncs
   * at 0 and 2000 ms and a seek to 2500 ms, both are 2000. A track needs at least one sync sample
   * here.
   */
  @Implementation fun seekTo(timeUs: Long, mode: Int) {
    for (track in selected) {
      val syncs = tracks[track].samples.withIndex().filter { it.value.sync }
      val before = syncs.lastOrNull { it.value.timeUs <= timeUs } ?: syncs.first()
      val after = syncs.firstOrNull { it.value.timeUs >= timeUs } ?: syncs.last()
      val closest = if (timeUs - before.value.timeUs <= after.value.timeUs - timeUs) before else after
      next[track] = (if (mode == MediaExtractor.SEEK_TO_PREVIOUS_SYNC) before else closest).index
    }
  }
}

/** Robolectric's muxer shadow, which writes the samples to the output file, also noting each one as "data@ptsMs". */
@Implements(MediaMuxer::class)
class RecordingMediaMuxer : ShadowMediaMuxer() {
  companion object {
    val written = ArrayList<String>()
  }

  /**
   * The MediaMuxer this shadow belongs to, needed to reach its own writeSampleData.
   */
  @RealObject private lateinit var muxer: MediaMuxer

  @Implementation fun writeSampleData(track: Int, buffer: ByteBuffer, info: MediaCodec.BufferInfo) {
    // Reads from a duplicate so the passed buffer's position is unchanged for the real write.
    val data = ByteArray(info.size).also { buffer.duplicate().position(info.offset).get(it) }
    // Integer division turns microseconds into whole milliseconds.
    written += "${String(data)}@${info.presentationTimeUs / 1000}"
    // @Direct calls MediaMuxer's own method, skipping this override so it does not call itself;
    // the bytes reach the output file from there.
    reflector(MuxerReflector::class.java, muxer).writeSampleData(track, buffer, info)
  }

  @ForType(MediaMuxer::class)
  interface MuxerReflector {
    @Direct fun writeSampleData(track: Int, buffer: ByteBuffer, info: MediaCodec.BufferInfo)
  }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [TimedMediaExtractor::class, RecordingMediaMuxer::class])
class VauMediaEditModuleTest {
  private val module = "VauMediaEditModule"
  private lateinit var host: ReactHost
  private lateinit var cacheDir: File

  @Before
  fun start() {
    Robolectric.buildActivity(MainActivity::class.java).setup()
    host = (RuntimeEnvironment.getApplication() as ReactApplication).reactHost
    // The module's cache directory, where outputs() looks for the files it writes.
    cacheDir = host.module(module).appContext.cacheDirectory
    TimedMediaExtractor.sources.clear()
    RecordingMediaMuxer.written.clear()
  }

  /**
   * Height is always 480; tests vary only codec, width and rotation.
   */
  private fun video(mime: String = "video/avc", width: Int = 640, rotation: Int = 0, durationUs: Long? = null) =
    MediaFormat.createVideoFormat(mime, width, 480).apply {
      if (rotation != 0) setInteger(MediaFormat.KEY_ROTATION, rotation)
      durationUs?.let { setLong(MediaFormat.KEY_DURATION, it) }
    }

  private fun audio(mime: String = "audio/mp4a-latm", durationUs: Long? = null) =
    MediaFormat.createAudioFormat(mime, 48000, 1).apply { durationUs?.let { setLong(MediaFormat.KEY_DURATION, it) } }

  /** Samples named tag + time in ms; all are sync samples unless [syncMs] says which are. */
  private fun track(format: MediaFormat, tag: String, ms: IntProgression, syncMs: Set<Int>? = null) =
    Track(format, ms.map { Sample(it * 1000L, syncMs?.contains(it) ?: true, "$tag$it".toByteArray()) })

  private fun source(name: String, vararg tracks: Track): String =
    File(cacheDir, name).path.also { TimedMediaExtractor.sources[it] = tracks.toList() }

  /**
   * Only files with the module's output prefix count, not other files in the cache.
   */
  private fun outputs() = cacheDir.listFiles()!!.filter { it.name.startsWith("vau-media-edit-") }

  @Test
  fun trimMediaKeepsTheRangeFromTheKeyframeAtOrBeforeItsStart() {
    // Video every 500 ms from 0 to 3500 with keyframes at 0 and 2000; audio every 300 ms from 100
    // to 3400.
    val input = source(
      "clip.mp4",
      track(video(), "v", 0..3500 step 500, syncMs = setOf(0, 2000)),
      track(audio(), "a", 100..3400 step 300),
    )
    @Suppress("UNCHECKED_CAST")
    val result = host.call(module, "trimMedia", Uri.fromFile(File(input)).toString(), 2.5, 3.25) as Map<String, Any>

    // The start snaps back to the keyframe at 2 s; audio from before it (1.9 s) is dropped.
    assertEquals(
      listOf("v2000@0", "a2200@200", "v2500@500", "a2500@500", "a2800@800", "v3000@1000", "a3100@1100"),
      RecordingMediaMuxer.written,
    )
    // 1100 ms is the last written time, 3100 - 2000. v3500 and a3400 lie past 3.25 s and are not
    // written.
    assertEquals(1100.0, result["durationMs"])
    val output = outputs().single()
    assertEquals(Uri.fromFile(output).toString(), result["uri"])
    // The output file holds the kept samples' data back to back.
    assertEquals("v2000a2200v2500a2500a2800v3000a3100", output.readText())
  }

  @Test
  fun trimMediaRefusesBadRangesAndTrimsAudioWithoutSnapping() {
    val input = source("voice.m4a", track(audio(), "a", 100..1900 step 300))
    // An empty range, a reversed range, a negative start and a NaN start all give the same
    // message, and no output file is left.
    for ((start, end) in listOf(2.0 to 2.0, 2.0 to 1.0, -1.0 to 1.0, Double.NaN to 1.0)) {
      val error = assertThrows(VauMediaEditException::class.java) { host.call(module, "trimMedia", input, start, end) }
      assertEquals("invalid trim range", error.message)
    }
    assertTrue(outputs().isEmpty())

    @Suppress("UNCHECKED_CAST")
    val result = host.call(module, "trimMedia", input, 0.5, 1) as Map<String, Any>
    // No video: the seek lands on the closest audio sample (0.4 s), which falls before the start.
    assertEquals(listOf("a700@200"), RecordingMediaMuxer.written)
    assertEquals(200.0, result["durationMs"])
    // The output takes the input's .m4a extension.
    assertTrue((result["uri"] as String).endsWith(".m4a"))
  }

  @Test
  fun concatMediaJoinsInputsBackToBack() {
    // Declared durations differ per track: video 1 s, audio 0.8 s.
    val first = source(
      "first.mp4",
      track(video(durationUs = 1_000_000), "v", 0..500 step 500, syncMs = setOf(0)),
      track(audio(durationUs = 800_000), "a", 0..400 step 400),
    )
    // No declared durations: the next offset would start just past the last sample.
    val second = source("second.mp4", track(video(), "w", 0..500 step 500, syncMs = setOf(0)), track(audio(), "b", 0..400 step 400))
    @Suppress("UNCHECKED_CAST")
    val result = host.call(module, "concatMedia", listOf(Uri.fromFile(File(first)).toString(), second)) as Map<String, Any>

    assertEquals(
      listOf("v0@0", "a0@0", "a400@400", "v500@500", "w0@1000", "b0@800", "b400@1200", "w500@1500"),
      RecordingMediaMuxer.written,
    )
    // The last video sample at 1500 ms plus 0.001 ms.
    assertEquals(1500.001, result["durationMs"])
    assertEquals(Uri.fromFile(outputs().single()).toString(), result["uri"])
  }

  @Test
  fun concatMediaRefusesMismatchedInputsByNameBeforeWriting() {
    val first = source("first.mp4", track(video(), "v", 0..0), track(audio(), "a", 0..0))
    fun refusal(vararg inputs: String) =
      assertThrows(VauMediaEditException::class.java) { host.call(module, "concatMedia", inputs.toList()) }.message
    fun against(vararg tracks: Track) = refusal(first, source("other.mp4", *tracks))
    val audioTrack = track(audio(), "b", 0..0)

    // Inputs are numbered from 0 in the messages, and each check names the first mismatch found.
    assertEquals("concatMedia requires at least one input", refusal())
    assertEquals("input #0 has no video track", refusal(source("voice.m4a", audioTrack)))
    assertEquals("input #1 has no video track", against(audioTrack))
    fun videoTrack(format: MediaFormat = video()) = track(format, "w", 0..0)
    assertEquals("input #1 video codec (video/hevc) differs from input #0 (video/avc)", against(videoTrack(video(mime = "video/hevc")), audioTrack))
    assertEquals("input #1 resolution (320x480) differs from input #0 (640x480)", against(videoTrack(video(width = 320)), audioTrack))
    assertEquals("input #1 orientation (90°) differs from input #0 (0°)", against(videoTrack(video(rotation = 90)), audioTrack))
    assertEquals("input #1 has no audio track, but input #0 does", against(videoTrack()))
    assertEquals(
      "input #1 audio codec (audio/opus) differs from input #0 (audio/mp4a-latm)",
      against(videoTrack(), track(audio(mime = "audio/opus"), "b", 0..0)),
    )
    // Every refusal comes before any output file or sample is written.
    assertTrue(outputs().isEmpty())
    assertTrue(RecordingMediaMuxer.written.isEmpty())
  }
}
