package expo.modules.vaumediaedit

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.net.Uri
import java.io.File
import java.nio.ByteBuffer
import java.util.UUID
import kotlin.math.roundToLong

/**
 * Trim and concat by stream copy with MediaExtractor + MediaMuxer, without
 * re-encoding.
 */
internal object MediaEditor {

  /**
   * Index of the first video and first audio track in one input, or -1 when that kind is absent.
   */
  private data class TrackIndices(val video: Int, val audio: Int)

  private fun pathOf(uri: String): String =
    if (uri.startsWith("file://")) Uri.parse(uri).path ?: uri.removePrefix("file://")
    else uri

  /**
   * The random UUID gives each call a distinct file name in cacheDir.
   */
  private fun outputFile(cacheDir: File, ext: String): File =
    File(cacheDir, "vau-media-edit-${UUID.randomUUID()}.$ext")

  /**
   * A null MIME counts as neither video nor audio.
   */
  private fun isVideoMime(mime: String?) = mime?.startsWith("video/") == true

  private fun isAudioMime(mime: String?) = mime?.startsWith("audio/") == true

  /**
   * Output extension for a trim: .m4a and .aac inputs are written as .m4a,
   * anything else as .mp4.
   */
  private fun extensionForTrim(inputPath: String): String =
    when (File(inputPath).extension.lowercase()) {
      "m4a", "aac" -> "m4a"
      else -> "mp4"
    }

  /**
   * Dividing by 1000.0 keeps fractions, e.g. 1 500 250 µs becomes 1500.25 ms.
   */
  private fun resultOf(output: File, durationUs: Long) =
    mapOf("uri" to Uri.fromFile(output).toString(), "durationMs" to durationUs / 1000.0)

  /**
   * Keep only [startMs, endMs). Stream-copies every track, starting at the
   * video keyframe at or before startMs when there is a video track.
   */
  fun trim(inputUri: String, startMs: Double, endMs: Double, cacheDir: File): Map<String, Any> {
    // Rejects NaN or infinite bounds, a negative start, and empty or reversed ranges, e.g. start
    // 2000 with end 2000 throws.
    if (!startMs.isFinite() || !endMs.isFinite() || startMs < 0 || endMs <= startMs) {
      throw VauMediaEditException("invalid trim range")
    }
    val src = pathOf(inputUri)
    val output = outputFile(cacheDir, extensionForTrim(src))
    // Milliseconds become microseconds with rounding, e.g. 1234.5678 ms becomes 1 234 568 µs.
    val durationUs = trimToFile(
      src, (startMs * 1000).roundToLong(), (endMs * 1000).roundToLong(), output.absolutePath,
    )
    return resultOf(output, durationUs)
  }

  /**
   * Returns the greatest written timestamp relative to the snapped start, so the last sample's own
   * length is not counted, and 0 when nothing was written.
   */
  private fun trimToFile(src: String, startUs: Long, endUs: Long, output: String): Long {
    val extractor = MediaExtractor()
    var muxer: MediaMuxer? = null
    try {
      extractor.setDataSource(src)
      val trackCount = extractor.trackCount
      // Formats are read once so that the muxer tracks added later line up index for index with
      // the extractor tracks.
      val formats = (0 until trackCount).map { extractor.getTrackFormat(it) }

      // Snap the real start point to the video keyframe at or before startUs.
      var effectiveStartUs = startUs
      val videoTrack = formats.indexOfFirst { isVideoMime(it.getString(MediaFormat.KEY_MIME)) }
      if (videoTrack >= 0) {
        // Only the video track is selected during this seek, so it lands on a video sync sample,
        // e.g. with keyframes at 0 and 2 000 000 µs, startUs 2 500 000 snaps to 2 000 000. A
        // sampleTime of -1 falls back to startUs.
        extractor.selectTrack(videoTrack)
        extractor.seekTo(startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
        effectiveStartUs = extractor.sampleTime.takeIf { it >= 0 } ?: startUs
        extractor.unselectTrack(videoTrack)
      }

      // Every track is selected, not just audio and video, and the seek is repeated so all of them
      // resume near the snapped start.
      for (i in 0 until trackCount) extractor.selectTrack(i)
      extractor.seekTo(effectiveStartUs, MediaExtractor.SEEK_TO_CLOSEST_SYNC)

      muxer = MediaMuxer(output, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
      val trackMap = HashMap<Int, Int>()
      // Every source track gets a muxer track, and the map translates extractor indices to muxer
      // indices.
      for (i in 0 until trackCount) trackMap[i] = muxer.addTrack(formats[i])
      muxer.start()

      // A single 1 MiB (1 048 576-byte) buffer is cleared and refilled for each sample.
      val buffer = ByteBuffer.allocate(1 shl 20)
      val info = MediaCodec.BufferInfo()
      // Kept as a maximum, not the latest value, because samples from different tracks interleave
      // and timestamps need not rise monotonically.
      var lastUs = 0L
      while (true) {
        val trackIndex = extractor.sampleTrackIndex
        if (trackIndex < 0) break
        val sampleTime = extractor.sampleTime
        if (sampleTime >= endUs) {
          // This sample is past the end; other tracks may still have samples
          // inside the range, so keep advancing instead of stopping here.
          if (!extractor.advance()) break
          continue
        }
        buffer.clear()
        val size = extractor.readSampleData(buffer, 0)
        // A sample that reads back no data is skipped rather than ending the copy.
        if (size < 0) {
          if (!extractor.advance()) break
          continue
        }
        // Samples earlier than the snapped start come out negative and are dropped below, e.g. an
        // audio sample at 1 980 000 µs with a start of 2 000 000 gives -20 000.
        val normalizedPts = sampleTime - effectiveStartUs
        val dstTrack = trackMap[trackIndex]
        if (normalizedPts >= 0 && dstTrack != null) {
          info.offset = 0
          info.size = size
          info.presentationTimeUs = normalizedPts
          // Copying the source flags keeps keyframes marked as sync samples in the output.
          info.flags = extractor.sampleFlags
          muxer.writeSampleData(dstTrack, buffer, info)
          if (normalizedPts > lastUs) lastUs = normalizedPts
        }
        if (!extractor.advance()) break
      }
      // lastUs is the last PTS actually muxed.
      muxer.stop()
      return lastUs
    } finally {
      // release follows stop, and runs too when the copy throws.
      muxer?.release()
      extractor.release()
    }
  }

  /**
   * Join [inputUris] back-to-back (stream copy, no re-encoding) into a single
   * MP4.
   *
   * Every input is checked against the first one's video codec, resolution and
   * orientation before any bytes are written; when the first input has audio,
   * every input must have audio with the same codec. A mismatch throws.
   */
  fun concat(inputUris: List<String>, cacheDir: File): Map<String, Any> {
    // A single input is still copied through concatToFile.
    if (inputUris.isEmpty()) throw VauMediaEditException("concatMedia requires at least one input")
    val output = outputFile(cacheDir, "mp4")
    // Each URI is converted to a path before any extractor is opened.
    val durationUs = concatToFile(inputUris.map(::pathOf), output.absolutePath)
    return resultOf(output, durationUs)
  }

  /**
   * Only the first track of each kind is recorded, so any later audio or video tracks are ignored.
   */
  private fun findTracks(extractor: MediaExtractor): TrackIndices {
    var video = -1
    var audio = -1
    for (i in 0 until extractor.trackCount) {
      val mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME)
      when {
        video < 0 && isVideoMime(mime) -> video = i
        audio < 0 && isAudioMime(mime) -> audio = i
      }
    }
    return TrackIndices(video, audio)
  }

  /** Used to detect orientation differences between segments — see concat()'s comment. */
  private fun rotationOf(format: MediaFormat): Int =
    if (format.containsKey(MediaFormat.KEY_ROTATION)) format.getInteger(MediaFormat.KEY_ROTATION) else 0

  /**
   * All inputs are opened at once and validated before the muxer is created, so a mismatch throws
   * before any output file is made. Segments are then copied in list order on shifted timelines,
   * and the total video time is returned.
   */
  private fun concatToFile(inputs: List<String>, output: String): Long {
    val extractors = ArrayList<MediaExtractor>()
    var muxer: MediaMuxer? = null
    try {
      // Each extractor is listed before it opens its input, so a failed open releases it too.
      for (input in inputs) MediaExtractor().also { extractors += it }.setDataSource(input)
      // Validate every segment against the first one's video (and audio, if present)
      // track before writing anything.
      val trackIndices = extractors.map(::findTracks)
      // Input #0 is the reference that every later input is compared against.
      if (trackIndices[0].video < 0) throw VauMediaEditException("input #0 has no video track")
      val firstVideoFormat = extractors[0].getTrackFormat(trackIndices[0].video)
      val firstAudioFormat = trackIndices[0].audio.takeIf { it >= 0 }?.let { extractors[0].getTrackFormat(it) }

      val firstVideoMime = firstVideoFormat.getString(MediaFormat.KEY_MIME)
      // The -1 default means a missing width or height compares equal only to another missing
      // value.
      val firstWidth = firstVideoFormat.getInteger(MediaFormat.KEY_WIDTH, -1)
      val firstHeight = firstVideoFormat.getInteger(MediaFormat.KEY_HEIGHT, -1)
      val firstRotation = rotationOf(firstVideoFormat)

      for (i in 1 until extractors.size) {
        if (trackIndices[i].video < 0) throw VauMediaEditException("input #$i has no video track")
        val format = extractors[i].getTrackFormat(trackIndices[i].video)
        val mime = format.getString(MediaFormat.KEY_MIME)
        val width = format.getInteger(MediaFormat.KEY_WIDTH, -1)
        val height = format.getInteger(MediaFormat.KEY_HEIGHT, -1)
        val rotation = rotationOf(format)
        if (mime != firstVideoMime) {
          throw VauMediaEditException("input #$i video codec ($mime) differs from input #0 ($firstVideoMime)")
        }
        if (width != firstWidth || height != firstHeight) {
          throw VauMediaEditException("input #$i resolution (${width}x$height) differs from input #0 (${firstWidth}x$firstHeight)")
        }
        if (rotation != firstRotation) {
          throw VauMediaEditException("input #$i orientation (${rotation}°) differs from input #0 (${firstRotation}°)")
        }
        // When input #0 has no audio, later inputs' audio is never checked or copied.
        if (firstAudioFormat != null) {
          if (trackIndices[i].audio < 0) {
            throw VauMediaEditException("input #$i has no audio track, but input #0 does")
          }
          val audioMime = extractors[i].getTrackFormat(trackIndices[i].audio).getString(MediaFormat.KEY_MIME)
          val firstAudioMime = firstAudioFormat.getString(MediaFormat.KEY_MIME)
          if (audioMime != firstAudioMime) {
            throw VauMediaEditException("input #$i audio codec ($audioMime) differs from input #0 ($firstAudioMime)")
          }
        }
      }

      muxer = MediaMuxer(output, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
      // The output tracks take input #0's formats, and every segment's samples are written into
      // them.
      val dstVideoTrack = muxer.addTrack(firstVideoFormat)
      val dstAudioTrack = firstAudioFormat?.let { muxer.addTrack(it) }
      muxer.start()

      val buffer = ByteBuffer.allocate(1 shl 20)
      val info = MediaCodec.BufferInfo()
      // Audio and video keep separate offsets, so each track continues from where its own previous
      // segment ended.
      var videoOffsetUs = 0L
      var audioOffsetUs = 0L
      for ((index, extractor) in extractors.withIndex()) {
        val srcVideoTrack = trackIndices[index].video
        extractor.selectTrack(srcVideoTrack)
        val srcAudioTrack = trackIndices[index].audio.takeIf { it >= 0 }
        // Audio is selected only when both this input and the output have an audio track.
        if (srcAudioTrack != null && dstAudioTrack != null) extractor.selectTrack(srcAudioTrack)

        // Each segment advances the next one's offset by the track's declared
        // duration, or by just past its last sample when no duration is declared.
        val videoTrackDurationUs = extractor.getTrackFormat(srcVideoTrack)
          ?.takeIf { it.containsKey(MediaFormat.KEY_DURATION) }
          ?.getLong(MediaFormat.KEY_DURATION)
        // Null when the input has no audio track or declares no duration.
        val audioTrackDurationUs = srcAudioTrack?.let { extractor.getTrackFormat(it) }
          ?.takeIf { it.containsKey(MediaFormat.KEY_DURATION) }
          ?.getLong(MediaFormat.KEY_DURATION)

        var lastVideoPtsUs = 0L
        var lastAudioPtsUs = 0L
        while (true) {
          val trackIndex = extractor.sampleTrackIndex
          if (trackIndex < 0) break
          val rawPtsUs = extractor.sampleTime
          // Negative sample times are clamped to 0 before the offset is added.
          val srcPtsUs = if (rawPtsUs < 0) 0L else rawPtsUs
          buffer.clear()
          val size = extractor.readSampleData(buffer, 0)
          // Unlike trim, a sample with no data ends this segment.
          if (size < 0) break
          info.offset = 0
          info.size = size
          info.flags = extractor.sampleFlags
          // Only the selected video and audio tracks can appear here. When srcAudioTrack is null,
          // that branch never matches.
          when (trackIndex) {
            srcVideoTrack -> {
              info.presentationTimeUs = srcPtsUs + videoOffsetUs
              muxer.writeSampleData(dstVideoTrack, buffer, info)
              if (srcPtsUs > lastVideoPtsUs) lastVideoPtsUs = srcPtsUs
            }
            srcAudioTrack -> if (dstAudioTrack != null) {
              info.presentationTimeUs = srcPtsUs + audioOffsetUs
              muxer.writeSampleData(dstAudioTrack, buffer, info)
              if (srcPtsUs > lastAudioPtsUs) lastAudioPtsUs = srcPtsUs
            }
          }
          if (!extractor.advance()) break
        }
        // Example: a declared video duration of 5 000 000 µs makes the next segment start at 5 000
        // 000. With no declared duration and a last timestamp of 4 966 666, it starts at 4 966
        // 667.
        videoOffsetUs += videoTrackDurationUs ?: (lastVideoPtsUs + 1)
        audioOffsetUs += audioTrackDurationUs ?: (lastAudioPtsUs + 1)
        extractor.unselectTrack(srcVideoTrack)
        if (srcAudioTrack != null && dstAudioTrack != null) extractor.unselectTrack(srcAudioTrack)
      }
      muxer.stop()
      // The sum of every segment's video advance is reported as the output duration.
      return videoOffsetUs
    } finally {
      // The muxer and every extractor are released, even when validation or copying throws.
      muxer?.release()
      extractors.forEach { it.release() }
    }
  }
}
