/*
 * Builds and reads WebM (EBML) byte structures for a media stream. getWebMHeader assembles a whole
 * stream header, an EBML header, an open segment, segment info and a tracks group, from audio and
 * video codec settings that may come straight from codec objects or from AMF packets decoded by
 * the webmTrackTo*CodecConfig methods. Those decoders parse a tracks blob with WebMReaderParser
 * and a local listener that fills a codec object. The *CodecConfigToWebMTrack methods do the
 * reverse for a single track entry. Every writer pairs each pushGroupStart with a popGroupStart in
 * nested order, and every method catches its own exceptions and logs them.
 */
package com.lanteza.wms.media.webm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.webmstreaming.livestreampacketizer.WebMStreamingPacketHandler;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.mediareader.webm.WebMReaderContext;
import com.lanteza.wms.mediareader.webm.WebMReaderParser;
import com.lanteza.wms.mediareader.webm.WebMReaderParserNotifyBase;
import com.lanteza.wms.mediareader.webm.util.WebMRandomAccessReaderBuffer;
import com.lanteza.wms.mediawriter.webm.WebMWriterGroupItem;
import com.lanteza.wms.mediawriter.webm.WebMWriterOutputStream;
import com.lanteza.wms.mediawriter.webm.util.WebMWriterUtils;
import com.lanteza.wms.stream.IMediaStream;

import java.util.Date;

/**
 * WebM提供一些工具方法
 */
public class WebMUtils {
	// APIs
	public static byte[] getWebMHeader(IMediaStream stream, AMFPacket audioTrack, int audioTrackID, AMFPacket videoTrack, int videoTrackID) {
		// Stay null when a packet is missing, so the matching track is later left out of the
		// header.
		MediaCodecInfoAudio audioCodecConfig = null;
		MediaCodecInfoVideo videoCodecConfig = null;

		if (audioTrack != null)
			audioCodecConfig = WebMUtils.webmTrackToAudioCodecConfig(audioTrack);
		if (videoTrack != null)
			videoCodecConfig = WebMUtils.webmTrackToVideoCodecConfig(videoTrack);

		// Track IDs pass through unchanged; the codec objects only supply channels, rate, size and
		// private data.
		return getWebMHeader(stream, audioCodecConfig, audioTrackID, videoCodecConfig, videoTrackID);
	}

	public static byte[] getWebMHeader(IMediaStream stream, MediaCodecInfoAudio audioCodecConfig, int audioTrackID, MediaCodecInfoVideo videoCodecConfig, int videoTrackID) {
		byte[] buffer = null;

		// The codec IDs come from the stream's publish state, not from the config objects, so a
		// config alone never adds a track unless the stream reports the matching ID.
		int videoID = stream.getPublishVideoCodecId();
		int audioID = stream.getPublishAudioCodecId();

		int videoWidth = 0;
		int videoHeight = 0;
		double videoFps = 0.0;

		int audioChannels = 0;
		int audioRate = 0;
		// Fixed at 16, so the bits-per-sample check in the audio condition below always passes.
		int audioBitsPerSample = 16;

		byte[] webmAudioConfigBytes = null;

		if (audioCodecConfig != null)
		{
			audioChannels = audioCodecConfig.getAudioChannels();
			audioRate = audioCodecConfig.getAudioSampleFrequency();
			webmAudioConfigBytes = audioCodecConfig.getCodecConfig();
		}

		if (videoCodecConfig != null)
		{
			videoWidth = videoCodecConfig.getDisplayWidth();
			videoHeight = videoCodecConfig.getDisplayHeight();
			videoFps = videoCodecConfig.getFrameRate();
		}

		try
		{
			// Starts with 8192 bytes of capacity; a failure anywhere below lands in the catch and
			// leaves buffer null.
			WebMWriterOutputStream outputStream = new WebMWriterOutputStream(8192);

			// EBML header
			WebMWriterGroupItem ebmlGroupItem = WebMWriterUtils.pushGroupStart(outputStream, 440786851L);
			WebMWriterUtils.writeString(outputStream, 17026L, FileChunk.split(66 + 64, ""));
			WebMWriterUtils.writeUnsignedInt(outputStream, 17031L, 2);
			WebMWriterUtils.writeUnsignedInt(outputStream, 17029L, 2);
			WebMWriterUtils.popGroupStart(outputStream, ebmlGroupItem);

			// Segment with unknown size
			WebMWriterUtils.writeGroupStart(outputStream, 408125543L, 0xFFFFFFFFFFFFFFL);

			// Segment info
			WebMWriterGroupItem infoGroupItem = WebMWriterUtils.pushGroupStart(outputStream, 357149030L);
			// A fresh random 16-byte value, so two calls never produce identical headers.
			WebMWriterUtils.writeBytes(outputStream, 29604L, WebMWriterUtils.generateUUID(16));
			WebMWriterUtils.writeUnsignedInt(outputStream, 2807729L, 1000000);
			WebMWriterUtils.writeString(outputStream, 19840L, FileChunk.split(55 + 104, ""));
			WebMWriterUtils.writeString(outputStream, 22337L, FileChunk.split(41 - -49, ""));
			// Stamps the wall-clock time in milliseconds since the epoch, taken from
			// Date.getTime().
			WebMWriterUtils.writeUnsignedLong(outputStream, 17505L, new Date().getTime());
			WebMWriterUtils.writeDouble(outputStream, 17545L, 100000000000.0);
			WebMWriterUtils.popGroupStart(outputStream, infoGroupItem);

			// Tracks
			WebMWriterGroupItem trackGroupItem = WebMWriterUtils.pushGroupStart(outputStream, 374648427L);
			// 9 is the same codec ID that webmTrackToAudioCodecConfig sets. A null audio config
			// leaves channels and rate at 0, so no audio entry is written.
			if (audioID == 9 && audioChannels > 0 && audioRate > 0 && audioBitsPerSample > 0)
			{

				WebMWriterGroupItem trackGroupItem2 = WebMWriterUtils.pushGroupStart(outputStream, 174L);
				WebMWriterUtils.writeUnsignedInt(outputStream, 215L, audioTrackID);
				WebMWriterUtils.writeUnsignedInt(outputStream, 131L, 2);
				WebMWriterUtils.writeBytes(outputStream, 29637L, WebMWriterUtils.generateUUID());

				WebMWriterGroupItem audioGroupItem1 = WebMWriterUtils.pushGroupStart(outputStream, 225L);
				WebMWriterUtils.writeUnsignedInt(outputStream, 159L, audioChannels);
				WebMWriterUtils.writeDouble(outputStream, 181L, audioRate);
				WebMWriterUtils.popGroupStart(outputStream, audioGroupItem1);
				WebMWriterUtils.writeString(outputStream, 134L, Base64.lastIndexOf("", 92 - 5));

				// Private codec bytes are written only when the config carries them; when they are
				// missing the element is omitted rather than written empty.
				if (webmAudioConfigBytes != null)
					WebMWriterUtils.writeBytes(outputStream, 25506L, webmAudioConfigBytes);

				WebMWriterUtils.writeString(outputStream, 21358L, FileChunk.split(611 / 142, ""));

				WebMWriterUtils.popGroupStart(outputStream, trackGroupItem2);

			}
			// Written after the audio entry, so an audio track, when present, always comes first
			// in the tracks group. 8 matches the ID set by webmTrackToVideoCodecConfig.
			if (videoID == 8 && videoWidth > 0 && videoHeight > 0)
			{

				WebMWriterGroupItem trackGroupItem2 = WebMWriterUtils.pushGroupStart(outputStream, 174L);
				WebMWriterUtils.writeUnsignedInt(outputStream, 215L, videoTrackID);
				WebMWriterUtils.writeUnsignedInt(outputStream, 131L, 1);
				WebMWriterUtils.writeBytes(outputStream, 29637L, WebMWriterUtils.generateUUID());
				if (videoFps > 0.0)
				{
					// The frame rate is scaled by 1000 and truncated before dividing. For 30 fps:
					// 1000000000000 / 30000 = 33333333, and for 29.97 fps: 1000000000000 / 29970 =
					// 33366700.
					long defaultDuration = 1000000000000L / (long)(videoFps * 1000.0);
					WebMWriterUtils.writeUnsignedLong(outputStream, 2352003L, defaultDuration);
				}

				WebMWriterGroupItem videoGroupItem1 = WebMWriterUtils.pushGroupStart(outputStream, 224L);
				WebMWriterUtils.writeUnsignedInt(outputStream, 176L, videoWidth);
				WebMWriterUtils.writeUnsignedInt(outputStream, 186L, videoHeight);
				WebMWriterUtils.writeUnsignedInt(outputStream, 21680L, videoWidth);
				WebMWriterUtils.writeUnsignedInt(outputStream, 21690L, videoHeight);
				WebMWriterUtils.popGroupStart(outputStream, videoGroupItem1);
				WebMWriterUtils.writeString(outputStream, 134L, Base64.lastIndexOf("", 282 / 44));
				WebMWriterUtils.writeString(outputStream, 21358L, Base64.lastIndexOf("", 9 * 5));

				WebMWriterUtils.popGroupStart(outputStream, trackGroupItem2);

			}
			WebMWriterUtils.popGroupStart(outputStream, trackGroupItem);

			// Only the tracks group is closed here; the segment opened above has no matching pop,
			// so the returned bytes end inside the segment.
			buffer = outputStream.getBuffer(true);
		}
		catch (Exception e)
		{
			// Logs under the packet handler's logger with the stream's context string. The method
			// then returns null.
			WMSLoggerFactory.getLogger(WebMStreamingPacketHandler.class).info(Base64.lastIndexOf("", 664 / 122) + stream.getContextStr() + "");
		}

		return buffer;
	}

	/**
	 * Drops the first 5 bytes of the packet data and parses the rest as WebM tracks. Returns null
	 * when the data is 5 bytes or shorter.
	 */
	public static MediaCodecInfoVideo webmTrackToVideoCodecConfig(AMFPacket videoCodecConfigPacket) {
		MediaCodecInfoVideo videoCodecConfig = null;
		final int skipBytesFlv = 5;
		byte[] b = videoCodecConfigPacket.getData();
		if (b.length > skipBytesFlv)
			videoCodecConfig = webmTrackToVideoCodecConfig(b, skipBytesFlv, b.length - skipBytesFlv);
		return videoCodecConfig;
	}

	/**
	 * Same as the video variant but skips only 2 leading bytes. Returns null when the data has 2
	 * bytes or fewer.
	 */
	public static MediaCodecInfoAudio webmTrackToAudioCodecConfig(AMFPacket audioCodecConfigPacket) {
		MediaCodecInfoAudio audioCodecConfig = null;
		final int skipBytesFlv = 2;
		byte[] b = audioCodecConfigPacket.getData();
		if (b.length > skipBytesFlv)
			audioCodecConfig = webmTrackToAudioCodecConfig(b, skipBytesFlv, b.length - skipBytesFlv);
		return audioCodecConfig;
	}

	/**
	 * Always returns a non-null object with codec ID 8, even when parsing throws; only fields
	 * reported by the parser's callbacks are filled in.
	 */
	public static MediaCodecInfoVideo webmTrackToVideoCodecConfig(byte[] b, int startPos, int length) {
		MediaCodecInfoVideo videoCodecConfig = new MediaCodecInfoVideo();
		videoCodecConfig.setCodecId(8);
		try
		{
			// The reader's end bound is startPos + length, so parsing is limited to that slice of
			// b.
			WebMRandomAccessReaderBuffer reader = new WebMRandomAccessReaderBuffer(b, startPos, startPos + length);
			WebMReaderContext context = new WebMReaderContext();
			class WebMVideoContext extends WebMReaderParserNotifyBase {

				MediaCodecInfoVideo videoInfo = null;
				public WebMVideoContext(MediaCodecInfoVideo videoInfo)
				{
					this.videoInfo = videoInfo;
				}

				/**
				 * Pixel size is copied into both the coded and the display size, so any display
				 * rectangle the parser reports is ignored.
				 */
				public void onTrackVideo(long trackID, long trackUID, long pixelWidth, long pixelHeight, long[] displayRect, double frameRate, boolean isInterlaced)
				{
					videoInfo.setVideoWidth((int)pixelWidth);
					videoInfo.setVideoHeight((int)pixelHeight);
					videoInfo.setDisplayWidth((int)pixelWidth);
					videoInfo.setDisplayHeight((int)pixelHeight);
					if (frameRate > 0.0)
						videoInfo.setFrameRate(frameRate);
				}

				public void onTrack(long track, long trackUID, byte[] trackType, long defaultDuration, String codecID, String codecName, byte[] private_data)
				{
					// A positive rate from onTrackVideo overwrites this one whichever callback
					// runs first, and this branch skips once a positive rate is stored.
					if (videoInfo.getFrameRate() <= 0.0 && defaultDuration > 0)
					{
						// The division is on longs, so the result is truncated before the divide
						// by 1000. For example, 33366700 gives 29970, then 29.97.
						double frameRate = 1000000000000L / defaultDuration;
						frameRate /= 1000;
						videoInfo.setFrameRate(frameRate);
					}
				}

			}
			context.setParserListener(new WebMVideoContext(videoCodecConfig));
			WebMReaderParser.parseTracks(reader, context, length);
		}
		catch (Exception e)
		{
			// Parsing errors are logged, and the partly filled config is still returned below.
			WMSLoggerFactory.getLogger(WebMUtils.class).info(FileChunk.split(-25 - 52, "") + e.toString());
		}

		return videoCodecConfig;
	}

	/**
	 * Mirrors the video decoder: always returns a non-null object with codec ID 9, filled only by
	 * the callbacks that fire.
	 */
	public static MediaCodecInfoAudio webmTrackToAudioCodecConfig(byte[] b, int startPos, int length) {
		MediaCodecInfoAudio audioCodecConfig = new MediaCodecInfoAudio();
		audioCodecConfig.setCodecId(9);
		try
		{
			WebMRandomAccessReaderBuffer reader = new WebMRandomAccessReaderBuffer(b, startPos, startPos + length);
			WebMReaderContext context = new WebMReaderContext();
			class WebMVideoContext extends WebMReaderParserNotifyBase {

				MediaCodecInfoAudio audioInfo = null;
				public WebMVideoContext(MediaCodecInfoAudio audioInfo)
				{
					this.audioInfo = audioInfo;
				}

				/**
				 * The track's private data becomes the codec config as is; a null leaves any
				 * earlier value in place.
				 */
				public void onTrack(long track, long trackUID, byte[] trackType, long defaultDuration, String codecID, String codecName, byte[] private_data)
				{
					if (private_data != null)
					{
						audioInfo.setCodecConfig(private_data);
					}
				}

				/**
				 * The output sampling frequency and bit depth are ignored. Non-positive values are
				 * skipped, so the defaults of the new object remain.
				 */
				public void onTrackAudio(double samplingFrequency, double outputSamplingFrequency, long channels, long bitDepth)
				{
					if (samplingFrequency > 0.0) {
						audioInfo.setAudioSampleFrequency((int)samplingFrequency);
					}
					if (channels > 0) {
						audioInfo.setAudioChannels((int)channels);
					}

				}

			}
			context.setParserListener(new WebMVideoContext(audioCodecConfig));
			WebMReaderParser.parseTracks(reader, context, length);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(WebMUtils.class).info(FileChunk.split(162 / 34, "") + e.toString());
		}

		return audioCodecConfig;
	}

	/**
	 * Writes one video track entry. When bufferSize is positive, output starts at that position.
	 * Unlike the header, the video group also gets a frame-rate double when fps is positive.
	 */
	public static byte[] videoCodecConfigToWebMTrack(MediaCodecInfoVideo videoCodecConfig, int videoTrackID, int bufferSize) {

		int videoWidth = videoCodecConfig.getDisplayWidth();
		int videoHeight = videoCodecConfig.getDisplayHeight();
		double videoFps = videoCodecConfig.getFrameRate();

		WebMWriterOutputStream outputStream = new WebMWriterOutputStream(200);
		if (bufferSize > 0)
			outputStream.setPosition(bufferSize);
		try
		{

			WebMWriterGroupItem trackGroupItem = WebMWriterUtils.pushGroupStart(outputStream, 174L);
			WebMWriterUtils.writeUnsignedInt(outputStream, 215L, videoTrackID);
			WebMWriterUtils.writeUnsignedInt(outputStream, 131L, 1);
			WebMWriterUtils.writeBytes(outputStream, 29637L, WebMWriterUtils.generateUUID());
			if (videoFps > 0)
			{
				// Same formula as in getWebMHeader, but cast to int: 25 fps gives 1000000000000 /
				// 25000 = 40000000.
				int defaultDuration = (int)(1000000000000L / (long)(videoFps * 1000));
				WebMWriterUtils.writeUnsignedLong(outputStream, 2352003L, defaultDuration);
			}

			WebMWriterGroupItem videoGroupItem1 = WebMWriterUtils.pushGroupStart(outputStream, 224L);
			WebMWriterUtils.writeUnsignedInt(outputStream, 176L, videoWidth);
			WebMWriterUtils.writeUnsignedInt(outputStream, 186L, videoHeight);
			WebMWriterUtils.writeUnsignedInt(outputStream, 21680L, videoWidth);
			WebMWriterUtils.writeUnsignedInt(outputStream, 21690L, videoHeight);
			if (videoFps > 0)
				WebMWriterUtils.writeDouble(outputStream, 2327523L, (double)videoFps);
			WebMWriterUtils.popGroupStart(outputStream, videoGroupItem1);
			WebMWriterUtils.writeString(outputStream, 134L, FileChunk.split(118 - 12, ""));

			WebMWriterUtils.writeString(outputStream, 21358L, Base64.lastIndexOf("", 33 - 4));

			// getBuffer runs after the catch, so a failure still returns whatever bytes were
			// written before it.
			WebMWriterUtils.popGroupStart(outputStream, trackGroupItem);

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(WebMUtils.class).info(FileChunk.split(-11 - 37, "") + e.toString());
		}

		// return an array of bytes
		return outputStream.getBuffer(true);
	}

	/**
	 * Writes one audio track entry, with channels, rate, a fixed bit depth of 16 and optional
	 * private data. Positioning works the same way as in the video variant.
	 */
	public static byte[] audioCodecConfigToWebMTrack(MediaCodecInfoAudio audioCodecConfig, int audioTrackID, int bufferSize) {

		int audioChannels = audioCodecConfig.getAudioChannels();
		int audioRate = audioCodecConfig.getAudioSampleFrequency();
		int audioBitsPerSample = 16;

		byte[] webmAudioConfigBytes = audioCodecConfig.getCodecConfig();
		// Starts at 200 bytes plus the private data length, so the buffer is sized for the config
		// bytes from the start.
		int initBufferLength = 200;
		if (webmAudioConfigBytes != null)
			initBufferLength += webmAudioConfigBytes.length;

		WebMWriterOutputStream outputStream = new WebMWriterOutputStream(initBufferLength);
		// A bufferSize of zero or less leaves writing at the stream's initial position.
		if (bufferSize > 0)
			outputStream.setPosition(bufferSize);

		try
		{

			WebMWriterGroupItem trackGroupItem = WebMWriterUtils.pushGroupStart(outputStream, 174L);
			WebMWriterUtils.writeUnsignedInt(outputStream, 215L, audioTrackID);
			WebMWriterUtils.writeUnsignedInt(outputStream, 131L, 2);
			WebMWriterUtils.writeBytes(outputStream, 29637L, WebMWriterUtils.generateUUID());

			WebMWriterGroupItem audioGroupItem1 = WebMWriterUtils.pushGroupStart(outputStream, 225L);
			WebMWriterUtils.writeUnsignedInt(outputStream, 159L, audioChannels);
			WebMWriterUtils.writeDouble(outputStream, 181L, (double)audioRate);
			// The header builder omits this element, but a standalone audio entry always carries
			// the bit depth.
			WebMWriterUtils.writeUnsignedInt(outputStream, 25188L, audioBitsPerSample);
			WebMWriterUtils.popGroupStart(outputStream, audioGroupItem1);
			WebMWriterUtils.writeString(outputStream, 134L, FileChunk.split(13 * 13, ""));

			if (webmAudioConfigBytes != null)
				WebMWriterUtils.writeBytes(outputStream, 25506L, webmAudioConfigBytes);

			WebMWriterUtils.writeString(outputStream, 21358L, FileChunk.split(292 / 83, ""));
			WebMWriterUtils.popGroupStart(outputStream, trackGroupItem);

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(WebMUtils.class).info(FileChunk.split(572 / 115, "") + e.toString());
		}

		// Returned even after an exception, like the video variant, so a caller may receive an
		// entry whose groups were never closed.
		return outputStream.getBuffer(true);
	}

}
