/*
 * Builds a time-based chunk index for an MP4-style H.264/AAC/MP3 file and then fills individual
 * media chunks from it for segmented HTTP delivery. indexFile reads properties once, records codec
 * details, bitrates and duration on the index, and cuts the timeline into items: at video
 * keyframes when the file has keyframes, or into fixed-length slices when it has none. fillChunk
 * later takes one such item, seeks the shared sample cursor, reads samples into FLV-style packets
 * with 90 kHz timestamps and hands them to a lazily built chunker. Both public entry points work
 * under the shared base-class lock, and the chunker takes its settings from whatever
 * loadProperties has set before its first use.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IRandomAccessReadOptimizer;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunker;
import com.lanteza.wms.httpstreamer.model.HTTPCryptoHolder;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264HTTPBase;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.mediareader.h264.H264StreamPosition;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

/**
 * Keeps per-file state between calls: the cursor position carried over from the previous chunk,
 * once-only codec parsing flags, and running audio sample clocks that keep consecutive audio
 * timestamps on an exact frame grid across chunks.
 */
public class MediaReaderH264Cupertino extends MediaReaderH264HTTPBase implements IMediaReaderCupertino
{
	/**
	 * Allowed early cut: a keyframe may end an item once it is at least chunkDurationMillis minus
	 * this value past the item start, so 10000 and 500 cut at the first keyframe at or after 9500
	 * ms.
	 */
	private int chunkSlackMillis = 500;
	/**
	 * Target item length in milliseconds; in the audio-only path it is also the exact slice
	 * length.
	 */
	private int chunkDurationMillis = 10000;
	/**
	 * How close a keyframe at or after the requested play start must be to be used as the first
	 * item start, instead of falling back to the previous keyframe.
	 */
	private int playStartToleranceMillis = 500;
	/**
	 * Passed to the chunker only; it has no effect in this class.
	 */
	private int audioGroupCount = 3;

	private boolean forceH264BaselineProfile = false;
	private boolean debugLogging = false;
	private boolean debugAudioTiming = false;

	private LiveStreamPacketizerCupertinoChunker chunker = null;
	/**
	 * Makes loadProperties run once per reader instance; later calls keep the first values read.
	 */
	private boolean propertiesPending = true;

	/**
	 * Cleared after the first video config packet, so its one-time decode runs once per reader.
	 */
	private boolean avccPending = true;
	/**
	 * Cleared after the first audio config packet; until then the AAC sample rate and frame size
	 * are still unknown.
	 */
	private boolean audioConfigPending = true;

	/**
	 * Sample rate and samples per frame from the first decoded AAC config; -1 disables the audio
	 * clock adjustment in fillChunk.
	 */
	private int audioSampleRate = -1;
	private int audioSamplesPerFrame = -1;

	/**
	 * Filled from the first MP3 frame header that syncs in adjustAudioTimecodes; a negative rate
	 * makes each later call try again.
	 */
	private int mp3SampleRate = -1;
	private int mp3SamplesPerFrame = -1;
	private int mp3ObjectType = -1;
	/**
	 * Four-byte scratch buffer and header holder, allocated on first use and reused for the header
	 * sync.
	 */
	private byte[] mp3SyncBuffer = null;
	private MP3HeaderData mp3HeaderData = null;
	/**
	 * Running audio clock in samples at audioClockRate; -1 means not started, so the next audio
	 * sample seeds it from its millisecond time.
	 */
	private long audioClockRate = -1L;
	private long audioClockBase = -1L;
	/**
	 * Same kind of sample clock, used only by adjustAudioTimecodes for MP3 packets.
	 */
	private long mp3ClockRate = -1L;
	private long mp3ClockBase = -1L;
	
	private boolean enableDataEvents = true;

	private boolean onChunkStartResetCounter = false;
	// optimization properties
	private boolean useRandomAccessOptimizer = false;
	/**
	 * Read-ahead size given to the optimizer when one is created for a chunk.
	 */
	private int optimizerBufferSize = 49152;

	/**
	 * When set, both index building and chunk filling use stream mode 1 for files without video
	 * keyframes, and the chunker gets the same flag.
	 */
	private boolean packetizeAllStreamsAsTS = false;
	
	public MediaReaderH264Cupertino()
	{
		super();
	}

	@Override
	public void open(String mediaName, String options)
	{
		// The cursor type is set before the base open runs, so it is already in place while the
		// media is opened.
		setCursorType(0);
		super.open(mediaName, options);
	}

	/**
	 * Reads each setting through a chain of property lookups, passing the current value as the
	 * default, so a lookup only changes the value when its key is present and the last key found
	 * wins. If no application context exists, the flag is still cleared and the field defaults
	 * stay.
	 */
	private final void loadProperties(IHTTPStreamerCupertinoIndex cupertinoIndex)
	{
		if (propertiesPending)
		{
			IHTTPStreamerApplicationContext appCtx = cupertinoIndex.getApplicationContext();
			if (appCtx != null)
			{
				if (appCtx instanceof HTTPStreamerApplicationContextCupertinoStreamer)
				{
					enableDataEvents = ((HTTPStreamerApplicationContextCupertinoStreamer)appCtx).isEnableDataEvents();
					onChunkStartResetCounter = ((HTTPStreamerApplicationContextCupertinoStreamer)appCtx).isOnChunkStartResetCounter();
				}

				WMSProperties appHTTPProps = appCtx.getProperties();
				WMSProperties serverHTTPProps = appCtx.getAppInstance().getHTTPStreamerProperties();

				// Application and server property sets are read alternately; for example, if only
				// the second server key is set, its value survives both later application and
				// server reads.
				chunkSlackMillis = appHTTPProps.getPropertyInt(FileChunk.split(31 * 31, ""), chunkSlackMillis);
				chunkSlackMillis = serverHTTPProps.getPropertyInt(Base64.lastIndexOf("", 3 * 7), chunkSlackMillis);
				chunkSlackMillis = appHTTPProps.getPropertyInt(FileChunk.split(21 * 11, ""), chunkSlackMillis);
				chunkSlackMillis = serverHTTPProps.getPropertyInt(FileChunk.split(198 / 50, ""), chunkSlackMillis);

				playStartToleranceMillis = appHTTPProps.getPropertyInt(FileChunk.split(13 + 65, ""), playStartToleranceMillis);
				playStartToleranceMillis = serverHTTPProps.getPropertyInt(Base64.lastIndexOf("", 328 / 50), playStartToleranceMillis);
				
				chunkDurationMillis = appHTTPProps.getPropertyInt(FileChunk.split(50 + 53, ""), chunkDurationMillis);
				chunkDurationMillis = serverHTTPProps.getPropertyInt(FileChunk.split(29 * 41, ""), chunkDurationMillis);
				chunkDurationMillis = appHTTPProps.getPropertyInt(Base64.lastIndexOf("", 1050 / 214), chunkDurationMillis);
				chunkDurationMillis = serverHTTPProps.getPropertyInt(FileChunk.split(1 + 29, ""), chunkDurationMillis);
				
				audioGroupCount = appHTTPProps.getPropertyInt(Base64.lastIndexOf("", -41 - -4), audioGroupCount);
				audioGroupCount = serverHTTPProps.getPropertyInt(FileChunk.split(346 / 51, ""), audioGroupCount);
				audioGroupCount = appHTTPProps.getPropertyInt(FileChunk.split(890 / 208, ""), audioGroupCount);
				audioGroupCount = serverHTTPProps.getPropertyInt(FileChunk.split(319 / 88, ""), audioGroupCount);
				
				forceH264BaselineProfile = appHTTPProps.getPropertyBoolean(Base64.lastIndexOf("", 1484 / 244), forceH264BaselineProfile);
				forceH264BaselineProfile = appHTTPProps.getPropertyBoolean(FileChunk.split(57 - 36, ""), forceH264BaselineProfile);
				forceH264BaselineProfile = serverHTTPProps.getPropertyBoolean(Base64.lastIndexOf("", 413 / 129), forceH264BaselineProfile);
				forceH264BaselineProfile = serverHTTPProps.getPropertyBoolean(FileChunk.split(-34 - -1, ""), forceH264BaselineProfile);
				debugLogging = appHTTPProps.getPropertyBoolean(FileChunk.split(771 / 215, ""), debugLogging);
				debugLogging = serverHTTPProps.getPropertyBoolean(FileChunk.split(43 * 57, ""), debugLogging);
				debugAudioTiming = appHTTPProps.getPropertyBoolean(Base64.lastIndexOf("", 60 + 35), debugAudioTiming);
				debugAudioTiming = serverHTTPProps.getPropertyBoolean(FileChunk.split(84 - 17, ""), debugAudioTiming);

				useRandomAccessOptimizer = appHTTPProps.getPropertyBoolean(FileChunk.split(1015 / 194, ""), useRandomAccessOptimizer);
				useRandomAccessOptimizer = serverHTTPProps.getPropertyBoolean(Base64.lastIndexOf("", 797 / 131), useRandomAccessOptimizer);
				useRandomAccessOptimizer = appHTTPProps.getPropertyBoolean(FileChunk.split(511 / 96, ""), useRandomAccessOptimizer);
				useRandomAccessOptimizer = serverHTTPProps.getPropertyBoolean(Base64.lastIndexOf("", 45 - 24), useRandomAccessOptimizer);
				optimizerBufferSize = appHTTPProps.getPropertyInt(FileChunk.split(87 + 15, ""), optimizerBufferSize);
				optimizerBufferSize = serverHTTPProps.getPropertyInt(FileChunk.split(45 * 49, ""), optimizerBufferSize);

				// Unlike the other settings, this one is read from the application property set
				// only.
				packetizeAllStreamsAsTS = appHTTPProps.getPropertyBoolean(FileChunk.split(-46 - 58, ""), packetizeAllStreamsAsTS);
			}
			
			propertiesPending = false;
		}
	}

	
	/**
	 * Fills the index from the loaded container: audio codec, per-track bitrate and codec info,
	 * overall duration, and the list of items fillChunk later consumes. Any exception is logged
	 * and ends indexing early, leaving whatever items were already added.
	 */
	public void indexFile(IHTTPStreamerCupertinoIndex cupertinoIndex)
	{
		loadProperties(cupertinoIndex);

		// Held for the whole build because the shared cursor, container and codec fields are also
		// used by fillChunk under the same lock.
		synchronized (lock)
		{
			try
			{
				cupertinoIndex.setAudioCodec(audioCodec);
				QTAtommoov moovAtom = container.getMoovAtom();
				double audioFileDuration = 0;
				double videoFileDuration = 0;

				QTAtomtrak trakAtom = moovAtom.getAudioTrack(trackIndexAudio);
				if (trakAtom != null)
				{
					long audioTimescale = 0;
					double audioDuration = 0;
					audioTimescale = trakAtom.getMdiaAtom().getTimescale();
					// The track duration in seconds comes from the media header duration divided
					// by its timescale, for example 441000 / 44100 = 10.0 s.
					audioDuration = (double)trakAtom.getMdiaAtom().getDuration() / (double)audioTimescale;
					long totalAudioTrackBytes = cursor.audioGetTotalTrackSize();
					if (audioDuration >= 0)
					{
						// Bitrate is total track bytes times 8 over seconds, so 1,250,000 bytes in
						// 10.0 s gives 1,000,000 bits per second; a zero duration divides to
						// infinity and is not skipped by this check.
						cupertinoIndex.setAudioBitrate((int)Math.round(((double)totalAudioTrackBytes * 8) / audioDuration));
						audioFileDuration = audioDuration;
					}
					
					isPlayReadyEncryptedAudio = trakAtom.isPlayReadySampleInfo();

					QTAtomstbl stblAtom = trakAtom == null ? null : trakAtom.getMdiaAtom().getMinfAtom().getStblAtom();
					if (stblAtom != null)
					{
						MediaCodecInfoAudio audioCodecInfo = cupertinoIndex.getCodecInfoAudio();
						audioCodecInfo.setCodecId(audioCodec);

						audioCodecInfo.setAudioChannels(stblAtom.getAudioChannels());
						audioCodecInfo.setAudioSampleFrequency((int)trakAtom.getMdiaAtom().getTimescale());
						// Defaults of 1024 samples per frame and the track timescale as sample
						// rate hold unless an AAC decoder config below overrides them; MP3 (codec
						// 2) gets object type 34, any other codec 2.
						audioCodecInfo.setAudioSamplesPerFrame(1024);
						if (audioCodec == 2)
							audioCodecInfo.setAudioObjectType(34);
						else
							audioCodecInfo.setAudioObjectType(2);
						
						ESDSData esdsData = stblAtom.getESDSData();
						if (esdsData != null)
						{
							byte[] codecConfigData = esdsData.getSpecData();
							if (codecConfigData != null)
							{
								audioCodecInfo.setCodecConfig(codecConfigData);
								// Only AAC (FLV audio codec 10) config bytes are decoded; object
								// type, frame size, channels and rate then come from the config
								// rather than from the sample table.
								if (audioCodec == 10)
								{
									AACFrame aacFrame = AACUtils.decodeAACCodecConfig(codecConfigData, 0);
									if (aacFrame != null)
									{
										audioCodecInfo.setAudioObjectType(aacFrame.getProfileObjectType());
										audioCodecInfo.setAudioSamplesPerFrame(aacFrame.getSampleCount());
										audioCodecInfo.setAudioChannels(aacFrame.getChannels());
										audioCodecInfo.setAudioSampleFrequency(aacFrame.getSampleRate());
									}
								}
							}
						}
						
						// Both branches log the same fields; the split only separates streams with
						// more than two channels or rates above 48 kHz.
						if (audioCodecInfo.getAudioChannels() > 2 || audioCodecInfo.getAudioSampleFrequency() > 48000)
						{
							WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.lastIndexOf("", 39 - -32) + stream.getContextStr() + FileChunk.split(41 * 29, "") + audioCodecInfo.toCodecsStr() + Base64.lastIndexOf("", 1319 / 194) + FLVUtils.audioCodecToString(audioCodecInfo.getCodecId()) + Base64.lastIndexOf("", 209 / 37) + audioCodecInfo.toString());
						}
						else
							WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.lastIndexOf("", 91 + 5) + stream.getContextStr() + FileChunk.split(104 - 7, "") + audioCodecInfo.toCodecsStr() + Base64.lastIndexOf("", 60 + 65) + FLVUtils.audioCodecToString(audioCodecInfo.getCodecId()) + Base64.lastIndexOf("", 21 * 39) + audioCodecInfo.toString());
					}
				}

				trakAtom = moovAtom.getVideoTrack(trackIndexVideo);
				if (trakAtom != null)
				{
					long videoTimescale = 0;
					double videoDuration = 0.0;
					videoTimescale = trakAtom.getMdiaAtom().getTimescale();
					videoDuration = (double)trakAtom.getMdiaAtom().getDuration() / (double)videoTimescale;
					long totalVideoTrackBytes = cursor.videoGetTotalTrackSize();
					if (videoDuration >= 0)
					{
						cupertinoIndex.setVideoBitrate((int)Math.round(((double)totalVideoTrackBytes * 8) / videoDuration));
						videoFileDuration = videoDuration;
					}

					isPlayReadyEncryptedVideo = trakAtom.isPlayReadySampleInfo();

					QTAtomstbl stblAtom = trakAtom == null ? null : trakAtom.getMdiaAtom().getMinfAtom().getStblAtom();
					if (stblAtom != null)
					{
						AVCCData avccData = stblAtom.getAVCCData();
						if (avccData != null)
						{
							MediaCodecInfoVideo videoCodecInfo = cupertinoIndex.getCodecInfoVideo();
							// Codec id 7 is the FLV id for H.264; this info is only filled when
							// the sample table carries avcC data.
							videoCodecInfo.setCodecId(7);
							videoCodecInfo.setVideoLevel(avccData.getAvcLevel());
							videoCodecInfo.setVideoProfile(avccData.getAvcProfile());
							videoCodecInfo.setVideoWidth(stblAtom.getFrameWidth());
							videoCodecInfo.setVideoHeight(stblAtom.getFrameHeight());
							videoCodecInfo.setDisplayWidth(stblAtom.getDisplayWidth());
							videoCodecInfo.setDisplayHeight(stblAtom.getDisplayHeight());
							videoCodecInfo.setFrameRate(stblAtom.getFrameRate());
							
							byte[] codecConfigData = avccData.getAvccBytes();
							if (codecConfigData != null)
								videoCodecInfo.setCodecConfig(codecConfigData);
							// The log branch separates Baseline profile (66) at level 3.0 or lower
							// from every other profile and level.
							if (videoCodecInfo.getVideoProfile() == 66 && videoCodecInfo.getVideoLevel() <= 30)
								WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.split(-53 - -61, "") + stream.getContextStr() + FileChunk.split(57 * 13, "") + videoCodecInfo.toCodecsStr() + FileChunk.split(6 + 18, "") + videoCodecInfo.toString());
							else
								WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.lastIndexOf("", 9 * 49) + stream.getContextStr() + FileChunk.split(26 - 6, "") + videoCodecInfo.toCodecsStr() + FileChunk.split(14 - -20, "") + videoCodecInfo.toString());
						}
					}
				}

				// The longer of the two track durations becomes the index duration, so a file with
				// only one track still gets a duration.
				cupertinoIndex.setDuration(Math.max(audioFileDuration, videoFileDuration));

				long playStart = cupertinoIndex.getPlayStart();
				long playDuration = cupertinoIndex.getPlayDuration();

				int videoKeyFrameCount = cursor.getVideoKeyFrameCount();
				// With video keyframes, items start and end on keyframes; without them, the else
				// branch slices purely by time.
				if (videoKeyFrameCount > 0)
				{
					boolean foundPlayStart = false;
					long itemStartTime = 0;
					long itemStartVideoSample = 0;
	
					long lastKeyframeTime = 0;
					long lastKeyframeSample = 0;
	
					int itemIdx = 0;
					
					boolean lastItemAdded = true;
					
					// Walks the keyframes in order, carrying the start time and sample of the open
					// item and closing it when a cut rule fires.
					for(int i=0; i<videoKeyFrameCount; i++)
					{
						long videoSample = cursor.getVideoKeyFrameSample(i);
						// Negative sample numbers from the cursor are skipped and never become
						// item boundaries.
						if (videoSample < 0)
							continue;
	
						long videoTimecode = cursor.videoSampleToTimecode(videoSample);
						long videoTime = cursor.videoTimecodeToTimeMillis(videoTimecode);
						
						// Picks the first item start for a requested play start: keyframes before
						// it are only remembered; a later keyframe within the tolerance is used as
						// it is, otherwise the last earlier keyframe is used. With playStart
						// 12000, a keyframe at 12300 is used directly, while one at 14000 falls
						// back to the keyframe remembered at 10000.
						if (!foundPlayStart && playStart > 0)
						{
							if (videoTime < playStart)
							{
								lastKeyframeTime = videoTime;
								lastKeyframeSample = videoSample;
								
								continue;
							}
							else if (Math.abs(videoTime - playStart) < playStartToleranceMillis)
							{
								foundPlayStart = true;
								itemStartTime = videoTime;
								itemStartVideoSample = videoSample;
							}
							else
							{
								foundPlayStart = true;
								itemStartTime = lastKeyframeTime;
								itemStartVideoSample = lastKeyframeSample;
							}
						}
	
						// Set unconditionally so the start search above runs at most once, and
						// immediately when there is no play start.
						foundPlayStart = true;
						
						// With a play duration, the first keyframe at or past the play end closes
						// the last item and stops the walk; its stop is the play end capped at the
						// file duration.
						if (playDuration > 0)
						{
							if (videoTime >= (playStart + playDuration))
							{
								// get stop time
								HTTPStreamerCupertinoIndexItemH264 item = new HTTPStreamerCupertinoIndexItemH264();
								itemIdx++;
								item.setIndex(itemIdx);
								item.setStartTimecode(itemStartTime);
								item.setStopTimecode(Math.min((playStart + playDuration), duration));
	
								item.setStartVideoSample(itemStartVideoSample);
								// -2 marks an item that ends by time; fillChunk then stops once
								// the cursor time passes the item stop time.
								item.setLastVideoSample(-2);
	
								cupertinoIndex.addIndexItem(item);
								
								lastItemAdded = false;
								
								break;
							}
						}
	
						// Closes the open item at this keyframe; that keyframe becomes the next
						// item start and the exclusive end sample of this item.
						if ((videoTime - itemStartTime) >= (chunkDurationMillis - chunkSlackMillis))
						{
							HTTPStreamerCupertinoIndexItemH264 item = new HTTPStreamerCupertinoIndexItemH264();
							itemIdx++;
							item.setIndex(itemIdx);
							item.setStartTimecode(itemStartTime);
							item.setStopTimecode(videoTime);
	
							item.setStartVideoSample(itemStartVideoSample);
							item.setLastVideoSample(videoSample);
							
							cupertinoIndex.addIndexItem(item);
	
							itemStartTime = videoTime;
							itemStartVideoSample = videoSample;
						}
					}
	
					// Adds the trailing item unless the play-duration cut already closed the list;
					// videoKeyFrameCount is known to be positive in this branch.
					if (lastItemAdded && videoKeyFrameCount > 0)
					{
						HTTPStreamerCupertinoIndexItemH264 item = new HTTPStreamerCupertinoIndexItemH264();
						itemIdx++;
						item.setIndex(itemIdx);
						item.setStartTimecode(itemStartTime);
						if (playDuration > 0)
							item.setStopTimecode(Math.min((playStart + playDuration), duration));
						else
							item.setStopTimecode(duration);
		
						item.setStartVideoSample(itemStartVideoSample);
						// -1 means no end sample, so fillChunk reads until the cursor reaches the
						// end.
						item.setLastVideoSample(-1);
		
						cupertinoIndex.addIndexItem(item);
					}
					
				}
				else
				{
					// No keyframes: MP3 audio gets stream mode 2 and any other codec mode 3,
					// unless all streams are forced to mode 1.
					int streamMode = this.audioCodec == 2 ? 2 : 3;
					if (packetizeAllStreamsAsTS)
						streamMode = 1;
					cupertinoIndex.setStreamMode(streamMode);

					long itemStartTime = 0;
					if (playStart > 0)
						itemStartTime = playStart;
						
					int itemIdx = 0;

					long clipStopTime = duration;
					if (playDuration > 0)
						clipStopTime = Math.min(duration, (playStart + playDuration));
					
					long itemDuration = 0;
					
					// Cuts fixed slices up to the clip stop, for example a 25000 ms clip with
					// 10000 ms slices gives 0-10000, 10000-20000 and 20000-25000.
					do
					{
						itemDuration = chunkDurationMillis;
						if ((itemStartTime + itemDuration) > clipStopTime)
							itemDuration = clipStopTime - itemStartTime;
						
						// Stops when the start is already at or past the clip stop, such as a play
						// start beyond the file duration, so no empty or negative item is added.
						if (itemDuration <= 0)
							break;
						
						HTTPStreamerCupertinoIndexItemH264 item = new HTTPStreamerCupertinoIndexItemH264();
						itemIdx++;
						item.setIndex(itemIdx);
						item.setStartTimecode(itemStartTime);
						item.setStopTimecode(itemStartTime + itemDuration);
			
						item.setStartVideoSample(-1);
						item.setLastVideoSample(-1);
			
						cupertinoIndex.addIndexItem(item);
						
						itemStartTime = itemStartTime + itemDuration;
					}
					while(itemStartTime < clipStopTime);
				}
				
				// Records the file length and its duration in seconds in the session, keyed by
				// stream name, when a session exists.
				IHTTPStreamerSession httpSession = cupertinoIndex.getHttpStreamerSession();
				if (httpSession != null)
				{
					HTTPStreamerFileInfo fileInfo = new HTTPStreamerFileInfo(cupertinoIndex.getStreamName(), length, ((double)duration)/1000);
					httpSession.putFileInfo(cupertinoIndex.getStreamName(), fileInfo);
				}

			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderH264Cupertino.class).error(FileChunk.split(57 - 5, "") + e.toString());
			}

		}

	}

	/**
	 * Creates the chunker on first use and copies the current settings into it; values changed
	 * after that are not passed on, so loadProperties must run first for configured values to
	 * reach it.
	 */
	private final LiveStreamPacketizerCupertinoChunker getChunker()
	{
		if (chunker == null)
		{

			chunker = new LiveStreamPacketizerCupertinoChunker();
			
			chunker.setAudioGroupCount(audioGroupCount);
			chunker.setForceH264BaselineProfile(forceH264BaselineProfile);
			chunker.setEnableDataEvents(enableDataEvents);
			chunker.setOnChunkStartResetCounter(onChunkStartResetCounter);

			chunker.setPacketizeAllStreamsAsTS(packetizeAllStreamsAsTS);
			
			if (forceH264BaselineProfile)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.split(919 / 215, "") + appInstance.getContextStr() + "" + mediaName + Base64.lastIndexOf("", 29 * 17));
			}
		}

		return chunker;
	}


	/**
	 * Refreshes the session with the current time; a null session is ignored, and it is called for
	 * each sample while a chunk is built.
	 */
	private final void touchSession(IHTTPStreamerSession httpSession)
	{
		if (httpSession != null)
			httpSession.touch(System.currentTimeMillis());
	}
	
	/**
	 * Fills one chunk for an index item: with video, it seeks to the item's start keyframe and
	 * reads every track until the item's end rule; without a start sample, only audio and data
	 * samples are read by time. Packets are collected with 90 kHz timestamps, pending reads and
	 * decryption are completed, and the list goes to the chunker. Errors are logged and printed
	 * and the chunk is left as the chunker last saw it.
	 */
	public void fillChunk(HTTPStreamerApplicationContextCupertinoStreamer appCtx, IHTTPStreamerCupertinoIndex cupertinoIndex, IHTTPStreamerCupertinoIndexItem ndxItem, LiveStreamPacketizerCupertinoChunk chunk, boolean isLive, ID3Frames id3Frames, ID3Frames customId3Frames)
	{
		long ndxItemTimecodeStart = 0;
		long ndxItemTimecodeStop = 0;
		long startVideoSample = -1;
		long lastVideoSample = -1;
		
		IRandomAccessReadOptimizer optimizer = null;
		// A new optimizer per chunk batches the sample reads; packet buffers stay unfilled until
		// flushReads below.
		if (useRandomAccessOptimizer)
		{
			optimizer = RandomAccessReaderFactory.createInstanceOptimizer(appInstance, randomAccessReadOptimizerClass, videoFileStream);
			optimizer.setBufferSize(optimizerBufferSize);
			optimizer.setContextStr(Base64.lastIndexOf("", 120 + 37) + stream.getContextStr());
		}
		
		// A list exists only when a track is encrypted; each entry refers to a packet buffer and
		// the payload range after its header.
		List<HTTPCryptoHolder> httpCryptoList = null;
		if (isPlayReadyEncryptedAudio || isPlayReadyEncryptedVideo)
			httpCryptoList = new ArrayList<HTTPCryptoHolder>();

		synchronized (lock)
		{
			try
			{
				LiveStreamPacketizerCupertinoChunker chunker = getChunker();
	
				
				IHTTPStreamerSession httpSession = cupertinoIndex.getHttpStreamerSession(); 
				
				ndxItemTimecodeStart = ndxItem.getStartTimecode();
				ndxItemTimecodeStop = ndxItem.getStopTimecode();

				// The item is assumed to be the H.264 index item type built by indexFile; any
				// other type throws and ends up in the catch.
				startVideoSample = ((HTTPStreamerCupertinoIndexItemH264)ndxItem).getStartVideoSample();
				lastVideoSample = ((HTTPStreamerCupertinoIndexItemH264)ndxItem).getLastVideoSample();

				boolean hasAudioMP3 = false;
					
				chunk.setStartTimecode(ndxItemTimecodeStart);
				chunk.setDuration(ndxItemTimecodeStop - ndxItemTimecodeStart);
				
				// Live requests and items without a start sample use the audio-only path below.
				if (!isLive && startVideoSample >= 0)
				{
					// Seeks only when the cursor is not already on the item's first keyframe, so
					// consecutive items read in order continue without a seek.
					if (cursor.getVideoSample() != startVideoSample)
					{
						long videoTimecodeSeek = cursor.videoSampleToTimecode(startVideoSample);
						long videoTimeSeek = cursor.videoTimecodeToTimeMillis(videoTimecodeSeek);
						
						long audioTimecode = cursor.audioTimeMillisToTimecode(videoTimeSeek);
						long audioSample = cursor.audioTimecodeToSample(audioTimecode);

						// The data track is positioned at the keyframe time; -1 means no data
						// sample applies.
						long dataSample = -1;
						long dataTimecode = cursor.dataTimeMillisToTimecode(videoTimeSeek);
						dataSample = cursor.dataTimecodeToSample(dataTimecode);
						
						// seek data sample ahead until its time value is >= the time of the video sample
						if (dataSample >= 0)
						{
							// Moves at most ten data samples forward until one is at or after the
							// keyframe time; running past the last valid sample drops the data
							// track for this chunk.
							for(int i = 0; i < 10; i++)
							{
								long seekDataTimecode = cursor.dataSampleToTimecode(dataSample);
								long seekDataTime = cursor.dataTimecodeToTimeMillis(seekDataTimecode);
								
								if (seekDataTime >= videoTimeSeek)
									break;
								
								if(!cursor.getDataSampleValid(dataSample+1))
								{
									dataSample = -1;
									break;
								}
								
								dataSample++;
							}
							
						}

						touchSession(httpSession);

						// step the audio sample past the video seek time if a next sample exists
						long seekAudioTimecode = cursor.audioSampleToTimecode(audioSample);
						long seekAudioTime = cursor.audioTimecodeToTimeMillis(seekAudioTimecode);
						// An audio sample at or before the keyframe time is replaced by the next
						// one when it exists, so audio does not start before the video.
						if (seekAudioTime <= videoTimeSeek)
						{
							if (cursor.getAudioSampleValid(audioSample+1))
							{
								audioSample++;
								seekAudioTimecode = cursor.audioSampleToTimecode(audioSample);
							}
						}
						
						// Audio, video and data positions are set together so the cursor
						// interleaves them from the new start.
						H264StreamPosition newStreamPosition = new H264StreamPosition(audioSample, startVideoSample, dataSample);
						setStreamPosition(newStreamPosition);
						
						// Clears end-of-track state left from an earlier read so all tracks are
						// read again after the seek.
						cursor.resetVideoAtEnd();
						cursor.resetAudioAtEnd();
													
					}

					cursor.getAudioSample();

					List<CupertinoPacketHolder> packetHolderArray = new ArrayList<CupertinoPacketHolder>();
					// Starting the last sample descriptions at -1 makes the first audio and video
					// sample of each chunk emit a codec config packet.
					long lastAudioSampleDesc = -1;
					long lastSampleDesc = -1;
					long audioTimescale = cursor.getAudioTimescale();
					
					do
					{
						int currType = cursor.getCurrentType();
						long currTime = cursor.getTimeMillis();
						// Timestamp on the 90 kHz clock used for the chunk packets; audio may
						// override it below.
						long currStamp90 = cursor.getTimeScaled(90000);
						long currSample = cursor.getSample();
						long currSampleDesc = cursor.getSampleDesc();

						AMFPacket packet = null;

						touchSession(httpSession);

						// FLV tag header size: one byte, plus a packet-type byte for AAC, or a
						// packet-type byte and three composition-time bytes for video.
						int packetHeaderBytes = 1;
						int CTTSMillis = 0;

						switch (currType)
						{
							case 8:
								// send audio codec config data if codec changed
								if (lastAudioSampleDesc != currSampleDesc)
								{
									// Audio config packet: first byte 0xAF, byte 1 left at 0 to
									// mark a sequence header, then the config bytes from offset 2.
									byte[] codecConfig = getAudioCodecConfig(currSampleDesc);
									if (codecConfig != null)
									{
										packet = new AMFPacket(8, 0, (2 + codecConfig.length));
										packet.setAbsTimecode(currTime);
			
										packetHolderArray.add(new CupertinoPacketHolder(packet, currStamp90));
										
										byte[] packetBuff = packet.getData();

										packetBuff[0] = (byte) 0xAF;
		
										System.arraycopy(codecConfig, 0, packetBuff, 2, codecConfig.length);
		
										// The first AAC config sets the sample rate and frame size
										// that drive the clock adjustment below.
										if (audioConfigPending)
										{
											// pull audio sample rate from config
											AACFrame info = AACUtils.decodeAACCodecConfig(codecConfig, 0);
											if (info != null)
											{
												audioSampleRate = info.getSampleRate();
												audioSamplesPerFrame = info.getSampleCount();
											}
											audioConfigPending = false;
										}
									}
									
									lastAudioSampleDesc = currSampleDesc;
								}

								// adjust timecode to match audio sample rate
								if (audioSampleRate > 0 && audioTimescale != audioSampleRate)
								{
									// When the file timescale differs from the AAC sample rate,
									// stamps follow a sample clock that advances one frame per
									// packet. At 44100 Hz and 1024 samples per frame, base 44100
									// (1000 ms) moves to 45124, which is 1023 ms; if the sample
									// time is within 1 ms, the 90 kHz stamp becomes round(45124 *
									// 90000 / 44100) = 92090.
									if (audioClockRate != -1 && audioClockRate == audioSampleRate)
									{
										long adjClockBase = audioClockBase + audioSamplesPerFrame;
										long adjClockBaseMillis = Math.round((((double)adjClockBase) * 1000) / audioClockRate);
										
										int diff = (int) Math.abs(adjClockBaseMillis - currTime);
										if (debugLogging) {
											System.out.println(FileChunk.split(55 - -26, "") + diff + FileChunk.split(47 * 41, "") + adjClockBaseMillis + "" + currTime + "" + audioClockRate);
										}
										
										// allow for off by 1 ms
										if (diff <= 1)
										{
											currStamp90 = Math.round((double)(adjClockBase * 90000L) / audioClockRate);
											audioClockBase = adjClockBase;																
										}
										else
										{
											// A gap larger than 1 ms, such as a skipped frame or a
											// seek, re-seeds the clock from the sample's
											// millisecond time and keeps the cursor's own stamp
											// for this packet.
											audioClockBase = Math.round(currTime * audioClockRate / 1000.0);
											
											if (debugLogging) {
												System.out.println(FileChunk.split(-1 - 24, "") + audioClockBase);
											}
										}
									}
									else
									{
										// The first adjusted audio sample, or a rate change,
										// starts the clock from its millisecond time, e.g. 1000 ms
										// at 44100 Hz gives base 44100.
										audioClockRate = audioSampleRate;
										audioClockBase = Math.round(currTime * audioClockRate / 1000.0);
									}
								}

								// AAC media packets carry the extra packet-type byte; MP3 keeps
								// the one-byte header.
								if (audioCodec == 10)
									packetHeaderBytes++;
								break;
							case 9:
								// send avcc data if codec changed
								if (lastSampleDesc != currSampleDesc)
								{
									byte[] codecConfig = getVideoCodecConfig(currSampleDesc);
									if (codecConfig != null)
									{
										// Video config packet: 0x17 then byte 1 left at 0 for a
										// sequence header and three zero composition bytes,
										// followed by the avcC bytes from offset 5.
										packet = new AMFPacket(9, 0, 5 + codecConfig.length);
										packet.setAbsTimecode(currTime);
		
										packetHolderArray.add(new CupertinoPacketHolder(packet, currStamp90));
										
										byte[] packetBuff = packet.getData();

										packetBuff[0] = 0x17; // frame type(1) << 4 | codec id(7)
										
										System.arraycopy(codecConfig, 0, packetBuff, 5, codecConfig.length);
		
										// The decode result is discarded and any exception
										// swallowed, so a bad config never stops chunk building.
										if (avccPending)
										{
											// decoded once as a check; the result is not used
											try
											{
												H264Utils.decodeAVCC(packet.getData(), 5);
											}
											catch(Exception e)
											{}
											
											avccPending = false;
										}								
									}
									
									lastSampleDesc = currSampleDesc;
								}

								// Every video media packet gets the five-byte header with its
								// composition offset in milliseconds.
								packetHeaderBytes += 4;
								CTTSMillis = cursor.getCTTSMillis();
								break;
							default:
								break;
						}

						long sampleLoc = cursor.getFileLoc();
						int sampleSize = (int) cursor.getSize();

						if (sampleSize > 0)
						{
							boolean completeSample = false;

							// Data samples (types 18 and 15) are read whole into their own buffer;
							// a short read drops the sample.
							if (currType == 18 || currType == 15)
							{
								byte[] dataData = new byte[sampleSize];
								
								int slen = -1;
								synchronized(videoFileStream)
								{
									videoFileStream.seek(sampleLoc);
									slen = videoFileStream.read(dataData, 0, sampleSize);
								}
								
								if (sampleSize == slen)
								{
									QTAtomtrak dataTrak = container.getMoovAtom().getDataTrack(trackIndexData);
									// The handler may convert the raw track bytes to AMF; a null
									// result keeps the raw bytes.
									byte[] outData = dataDataToAMFHandler.dataDataToAMF(dataTrak, dataData, 0, dataData.length);
									if (outData != null)
										dataData = outData;											
									packet = new AMFPacket(currType, 0, dataData.length);
									packet.setAbsTimecode(currTime);
									packet.setDataBuffer(dataData);
									completeSample = true;
								}
							} 
							else
							{
								// Media packets read the sample payload directly after the header
								// bytes in the packet buffer.
								packet = new AMFPacket(currType, 0, sampleSize + packetHeaderBytes);
								packet.setAbsTimecode(currTime);

								byte[] packetBuff = packet.getData();

								// The first byte comes from the cursor's current sample, such as
								// the codec and frame type byte.
								packetBuff[0] = getFirstByte(cursor);

								// Byte 1 set to 1 marks raw AAC data or a video NAL unit packet.
								if (packetHeaderBytes > 1)
									packetBuff[1] = 1;

								// The composition offset goes in as 24 bits, big-endian; for
								// example 40 ms gives bytes 0, 0, 40.
								if (packetHeaderBytes > 2)
								{
									packetBuff[2] = (byte) ((CTTSMillis >> 16) & 0xFF);
									packetBuff[3] = (byte) ((CTTSMillis >> 8) & 0xFF);
									packetBuff[4] = (byte) (CTTSMillis & 0xFF);
								}
								
								// Counted as complete before any bytes are read; the optimizer
								// fills the buffer at flushReads.
								if (optimizer != null)
								{
									optimizer.addRequest(sampleLoc, sampleSize, packetBuff, packetHeaderBytes);
									completeSample = true;
								}
								else
								{
									// The file stream is shared, so seek and read are kept
									// together under its own lock.
									int slen = -1;
									synchronized(videoFileStream)
									{
										videoFileStream.seek(sampleLoc);
										slen = videoFileStream.read(packetBuff, packetHeaderBytes, sampleSize);
									}
									// A short read leaves the packet out of the chunk.
									if (sampleSize == slen)
										completeSample = true;
								}
							}
						
							if (completeSample)
							{
								// MP3 packets are timestamp-corrected after the loop, once all
								// packets are known.
								if (currType == 8 && audioCodec == 2)
									hasAudioMP3 = true;

								CupertinoPacketHolder packetHolder = new CupertinoPacketHolder(packet, currStamp90);
								packetHolder.setSample(currSample);

								packetHolderArray.add(packetHolder);
								
								// save encrypted audio and video packets
								if (httpCryptoList != null && (currType == 8 || currType == 9))
								{
									byte[] crytoDataBuffer = packet.getData();	
									HTTPCryptoHolder cryptoHolder = new HTTPCryptoHolder(currSample, currType, crytoDataBuffer, packetHeaderBytes, (crytoDataBuffer.length-packetHeaderBytes));
									httpCryptoList.add(cryptoHolder);
								}
							}
						}
						
						// The cursor moves to the next sample in time order across tracks; end of
						// all tracks ends the chunk.
						cursor.moveNextSample();
						boolean atEnd = cursor.isAtEnd();
						if (atEnd)
							break;

						long nextVideoSample = cursor.getVideoSample();
						int nextSampleType = cursor.getCurrentType();
																				
						// Applies the end rule from indexFile: -2 stops once the next sample time
						// is past the item stop, a sample number stops before the next video
						// sample at or after it, and -1 reads to the end.
						if (lastVideoSample == -2)
						{
							if (cursor.getTimeMillis() > ndxItemTimecodeStop)
								break;
						}	
						else if (lastVideoSample >= 0)
						{
							if ((nextSampleType == 9) && (nextVideoSample >= lastVideoSample))
								break;
						}
					}
					while(true);
											
					// Flushing must come before decryption and chunking, because until then
					// optimizer-backed packet buffers hold only their headers.
					if (optimizer != null)
					{
						optimizer.flushReads();
					}
					
					if (isPlayReadyEncryptedAudio || isPlayReadyEncryptedVideo)
					{
						decryptPlayReady(httpCryptoList);
					}

					// MP3 timestamps are corrected only when at least one MP3 packet was read.
					if (hasAudioMP3)
						adjustAudioTimecodes(packetHolderArray, audioTimescale);
					
					// The packets go to the chunker with the file's video and audio codec ids for
					// this item.
					chunker.fillChunk(appCtx, cupertinoIndex, ndxItem, isLive, chunk, packetHolderArray, this.videoCodec, this.audioCodec, id3Frames, customId3Frames);
				}
				else
				{
					// Audio-only path: the chunk gets the same stream mode rule as indexFile, and
					// only audio and data samples are packetized.
					int streamMode = this.audioCodec == 2 ? 2 : 3;
					if (packetizeAllStreamsAsTS)
						streamMode = 1;
					chunk.setStreamMode(streamMode);
					
					// A cursor left at the end by the previous chunk is rewound to the start of
					// every track before the seek check.
					if (cursor.isAtEnd())
					{
						cursor.setDataSample(0);
						cursor.setAudioSample(0);
						cursor.setVideoSample(0);
					}

					long currTime = cursor.isAtEnd() ? 0 : cursor.getTimeMillis();
					long currStamp90 = cursor.isAtEnd() ? 0 : cursor.getTimeScaled(90000);

					// Re-seeks audio only when the cursor is before the item start or at least
					// half a chunk past it; with 10000 ms chunks and an item at 20000, a cursor at
					// 20012 continues in place, while one at 15000 or 25000 seeks.
					if (currTime < ndxItemTimecodeStart || (currTime >= (ndxItemTimecodeStart+(chunkDurationMillis/2))))
					{
						long seekTime = ndxItemTimecodeStart;
						long audioTimecode = cursor.audioTimeMillisToTimecode(seekTime);
						long audioSample = cursor.audioTimecodeToSample(audioTimecode);
						cursor.setAudioSample(audioSample);
					}
					
					touchSession(httpSession);
					
					List<CupertinoPacketHolder> packetHolderArray = new ArrayList<CupertinoPacketHolder>();
					long lastAudioSampleDesc = -1;
					do
					{
						int currType = cursor.getCurrentType();
						currTime = cursor.getTimeMillis();
						currStamp90 = cursor.getTimeScaled(90000);
						long currSample = cursor.getSample();
						long currSampleDesc = cursor.getSampleDesc();

						AMFPacket packet = null;

						touchSession(httpSession);

						int packetHeaderBytes = 1;
						int CTTSMillis = 0;
						// Cleared for video and other non-data types and for a data sample equal
						// to onMetadataSample; those samples are skipped but still advance the
						// cursor.
						boolean packetizePacket = true;
    						    										
						if (currType == 8)
						{								
							// send audio codec config data if codec changed
							if (lastAudioSampleDesc != currSampleDesc)
							{
								byte[] codecConfig = getAudioCodecConfig(currSampleDesc);
								if (codecConfig != null)
								{
									packet = new AMFPacket(8, 0, (2 + codecConfig.length));
									packet.setAbsTimecode(currTime);
		
									packetHolderArray.add(new CupertinoPacketHolder(packet, currStamp90));
									
									byte[] packetBuff = packet.getData();

									packetBuff[0] = (byte) 0xAF;

									System.arraycopy(codecConfig, 0, packetBuff, 2, codecConfig.length);

									if (audioConfigPending)
									{
										AACFrame info = AACUtils.decodeAACCodecConfig(codecConfig, 0);
										if (info != null)
										{
											if (info.getChannels() > 2 || info.getSampleRate() > 48000)
											{
												WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.split(1409 / 254, "") + stream.getContextStr() + FileChunk.split(399 / 78, "") + info.toString());
											}
											else
												WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.split(-85 + 123, "") + stream.getContextStr() + FileChunk.split(97 + 107, "") + info.toString());
										}
										audioConfigPending = false;
									}
								}
								
								lastAudioSampleDesc = currSampleDesc;
							}

							if (audioCodec == 10)
								packetHeaderBytes += 1;
						}
						else if (currType != 18 && currType != 15)
						{
							// only audio and data samples are packetized here
							packetizePacket = false;
						}
						else if (onMetadataSample >= 0 && currSample == onMetadataSample)
						{
							// skip event if we have already sent the onMetaData event
							packetizePacket = false;
						}
						
						// Skipped samples produce no packet and no decryption entry.
						if (packetizePacket)
						{
							long sampleLoc = cursor.getFileLoc();
							int sampleSize = (int) cursor.getSize();

							if (sampleSize > 0)
							{
								boolean completeSample = false;

								if (currType == 18 || currType == 15)
								{
									byte[] dataData = new byte[sampleSize];
									
									int slen = -1;
									synchronized(videoFileStream)
									{
										videoFileStream.seek(sampleLoc);
										slen = videoFileStream.read(dataData, 0, sampleSize);
									}
									
									if (sampleSize == slen)
									{
										QTAtomtrak dataTrak = container.getMoovAtom().getDataTrack(trackIndexData);
										byte[] outData = dataDataToAMFHandler.dataDataToAMF(dataTrak, dataData, 0, dataData.length);
										if (outData != null)
											dataData = outData;											
										packet = new AMFPacket(currType, 0, dataData.length);
										packet.setAbsTimecode(currTime);
										packet.setDataBuffer(dataData);
										completeSample = true;
									}
								} 
								else
								{
									packet = new AMFPacket(currType, 0, sampleSize + packetHeaderBytes);
									packet.setAbsTimecode(currTime);
		
									byte[] packetBuff = packet.getData();
		
									packetBuff[0] = getFirstByte(cursor);
		
									if (packetHeaderBytes > 1)
										packetBuff[1] = 1;
		
									if (packetHeaderBytes > 2)
									{
										packetBuff[2] = (byte) ((CTTSMillis >> 16) & 0xFF);
										packetBuff[3] = (byte) ((CTTSMillis >> 8) & 0xFF);
										packetBuff[4] = (byte) (CTTSMillis & 0xFF);
									}

									if (optimizer != null)
									{
										optimizer.addRequest(sampleLoc, sampleSize, packetBuff, packetHeaderBytes);
										completeSample = true;
									}
									else
									{
										int slen = -1;
										synchronized(videoFileStream)
										{
											videoFileStream.seek(sampleLoc);
											slen = videoFileStream.read(packetBuff, packetHeaderBytes, sampleSize);
										}
										if (sampleSize == slen)
											completeSample = true;
									}
								}
								
								if (completeSample)
								{
									CupertinoPacketHolder packetHolder = new CupertinoPacketHolder(packet, currStamp90);
									packetHolder.setSample(currSample);
									packetHolderArray.add(packetHolder);
	
									// save encrypted audio and video packets
									if (httpCryptoList != null && (currType == 8 || currType == 9))
									{
										byte[] crytoDataBuffer = packet.getData();	
										HTTPCryptoHolder cryptoHolder = new HTTPCryptoHolder(currSample, currType, crytoDataBuffer, packetHeaderBytes, (crytoDataBuffer.length-packetHeaderBytes));
										httpCryptoList.add(cryptoHolder);
									}
								}
							}
						}
						
						// The loop ends at the end of the file or at the first sample whose time
						// reaches the item stop, which stays for the next chunk.
						cursor.moveNextSample();
					}
					while(!cursor.isAtEnd() && cursor.getTimeMillis() < ndxItemTimecodeStop);

					if (optimizer != null)
					{
						optimizer.flushReads();
					}
					
					// In this path the decryption step runs only when the audio track is
					// encrypted.
					if (isPlayReadyEncryptedAudio)
					{
						decryptPlayReady(httpCryptoList);
					}
					
					// Video codec -1 is passed because this path never emits video packets.
					chunker.fillChunk(appCtx, cupertinoIndex, ndxItem, isLive, chunk, packetHolderArray, -1, audioCodec, id3Frames, customId3Frames);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderH264Cupertino.class).error(FileChunk.split(3 * 17, "") + e.toString());
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Rewrites the 90 kHz stamps of MP3 audio packets onto a sample clock built from the first MP3
	 * frame header. It uses the same one-frame stepping and 1 ms tolerance as the AAC clock, and
	 * the clock carries over between chunks.
	 */
	private final void adjustAudioTimecodes(List<CupertinoPacketHolder> packetList, long audioTimescale)
	{
		for (CupertinoPacketHolder holder : packetList)
		{
			AMFPacket packet = holder.getPacket();
			
			if (packet.getType() == 8)
			{
				int audioCodecId = FLVUtils.getAudioCodec(packet);

				// Only MP3 packets with at least a header byte and four frame-header bytes are
				// adjusted.
				if (audioCodecId != 2 || packet.getSize() < 5)
					continue;
					
				// The header is parsed until a frame syncs; after that the rate, frame size and
				// object type are reused for every packet.
				if (mp3SampleRate < 0)
				{
					if (mp3SyncBuffer == null)
					{
						mp3SyncBuffer = new byte[4];
						mp3HeaderData = new MP3HeaderData();
					}
					
					// The MP3 frame header starts after the one-byte FLV audio header.
					System.arraycopy(packet.getData(), 1, mp3SyncBuffer, 0, 4);
					
					int mp3SyncHeader = MP3BufferedDecoder.syncHeader((byte)0, mp3SyncBuffer, mp3HeaderData);
					// A zero result means no frame sync in these four bytes, so the rate stays
					// unknown and this packet keeps its stamp.
					if (mp3SyncHeader != 0)
					{
						MP3BufferedDecoder.decodeHeader(mp3SyncHeader, 0, mp3HeaderData);
						mp3SampleRate = MP3BufferedDecoder.frequency(mp3HeaderData);
						mp3SamplesPerFrame = MP3BufferedDecoder.samples_per_frame(mp3HeaderData);
						mp3ObjectType = MP3Utils.layerToObjectType(mp3HeaderData.h_layer);
					}
				}
				
				// Defaults keep the packet's original stamps when no adjustment applies.
				long adjClockBaseTime = holder.getTimecode();
				long adjClockBase90 = holder.getTimecode90();

				// Adjusts only when the frame rate is known and the file timescale differs from
				// it.
				if (mp3SampleRate > 0 && audioTimescale != mp3SampleRate)
				{
					if (mp3ClockRate != -1 && mp3ClockRate == mp3SampleRate)
					{
						// At 44100 Hz and 1152 samples per frame, base 44100 moves to 45252, which
						// is 1026 ms; within 1 ms the stamp becomes round(45252 * 90000 / 44100) =
						// 92351.
						long adjClockBase = mp3ClockBase + mp3SamplesPerFrame;
						adjClockBaseTime = Math.round((((double)adjClockBase) * 1000) / mp3ClockRate);
												
						int diff = (int) Math.abs(adjClockBaseTime - holder.getTimecode());
						if (debugAudioTiming) {
							System.out.println(Base64.lastIndexOf("", 57 * 15) + diff + Base64.lastIndexOf("", 29 * 25) + adjClockBaseTime + "" + holder.getTimecode() + "" + mp3ClockRate + "" + audioTimescale);
						}
						
						// allow for off by 1 ms
						if (diff <= 1)
						{
							adjClockBase90 = Math.round((double)(adjClockBase * 90000L) / mp3ClockRate);
							mp3ClockBase = adjClockBase;																
						}
						else
						{
							// Larger gaps re-seed the clock from this packet's millisecond time
							// and leave its stamp unchanged.
							mp3ClockBase = Math.round(holder.getTimecode() * mp3ClockRate / 1000.0);
							
							if (debugAudioTiming) {
								System.out.println(FileChunk.split(25 * 17, "") + mp3ClockBase);
							}
						}
					}
					else
					{
						// The first packet starts the clock from its own time, and its stamp is
						// not changed.
						mp3ClockRate = mp3SampleRate;
						mp3ClockBase = Math.round(holder.getTimecode() * mp3ClockRate / 1000.0);
					}
				}
				
				// Only the 90 kHz stamp is rewritten; the millisecond timecode stays as read.
				holder.setTimecode90(adjClockBase90);
			}
		}		
	}

	public boolean isOnChunkStartResetCounter()
	{
		return onChunkStartResetCounter;
	}

	/**
	 * Overrides the value read by loadProperties, but it reaches the chunker only if set before
	 * getChunker first creates it.
	 */
	public void setOnChunkStartResetCounter(boolean onChunkStartResetCounter)
	{
		this.onChunkStartResetCounter = onChunkStartResetCounter;
	}
}
