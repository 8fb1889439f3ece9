/*
 * Takes a live stream's packets one at a time and turns AAC or MP3 audio, H.264 video and timed
 * data into Smooth Streaming fragments held by a LiveStreamPacketizerSmoothStreaming. handlePacket
 * can reorder packets first. handlePacketSorted then reads codec headers into the audio and video
 * media info, drops packets whose timecode goes backwards, decides where fragments break and
 * passes each sample to the packetizer under its fragment's start time. Closed fragments are
 * queued per track. Once more than readAheadSize are waiting, the oldest are turned into moof/mdat
 * header bytes, because each header needs the start times and durations of the fragments after it.
 * init must run before startStream, which clears all state, while resetStream clears only timecode
 * tracking.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.drm.playready.PlayReadyEncryptionResult;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadySampleData;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.dvr.impl.DvrPacketHandler;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia;
import com.lanteza.wms.media.mp4.fragment.MP4TextTrackFragmentWriter;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.live.LiveReceiverPacketSorter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class SmoothStreamingPacketHandler
{
	/**
	 * Parsed from the AVC sequence header. These parts feed the codec private data and, for media
	 * major version below 2, the split into delimited NAL units. Video frames are dropped while
	 * this is null.
	 */
	protected H264CodecConfigParts h264CodecConfigPart = null;
	/**
	 * Supplies picture dimensions and the NAL length-field size. It stays null when the config
	 * came only from the stream's stored config packet; in that case a 4-byte length field is
	 * assumed.
	 */
	protected H264CodecConfigInfo h264CodecConfigInfo = null;
	protected SmoothStreamingMediaInfoAudio mediaInfoAudio = new SmoothStreamingMediaInfoAudio();
	/**
	 * Used only as the divisor when an audio timecode step is zero; at 48000 Hz this gives 48000 /
	 * 1024 = 46.
	 */
	protected int audioSamplesPerFrame = 1024;
	protected SmoothStreamingMediaInfoVideo mediaInfoVideo = new SmoothStreamingMediaInfoVideo();
	/**
	 * The fragment currently being filled. It is null between a break and the next accepted packet
	 * of that track.
	 */
	protected SmoothStreamingPendingFragment pendingVideoFragment = null;
	protected SmoothStreamingPendingFragment pendingAudioFragment = null;
	/**
	 * Closed fragments waiting for header generation. The header builders leave the newest
	 * readAheadSize entries here, because each header lists their start times and durations.
	 */
	protected List<SmoothStreamingPendingFragment> pendingVideoFragments = new ArrayList<SmoothStreamingPendingFragment>();
	protected List<SmoothStreamingPendingFragment> pendingAudioFragments = new ArrayList<SmoothStreamingPendingFragment>();
	/**
	 * True until the first video key frame after startStream; inter frames before it are dropped.
	 */
	protected boolean waitingForKeyFrame = true;
	/**
	 * Last accepted timecode per track in 100-nanosecond ticks, -1 until one is accepted. A later
	 * packet with a smaller timecode is dropped.
	 */
	protected long lastAdjAudioTimecode = -1L;
	protected long lastAdjVideoTimecode = -1L;
	/**
	 * Allows one backwards-timecode warning per track until the next reset.
	 */
	protected boolean lastAdjAudioTimecodeWarning = true;
	protected boolean lastAdjVideoTimecodeWarning = true;
	/**
	 * Counts consecutive dropped backwards packets. More than 10 on either track resets the
	 * timecode state.
	 */
	protected int lastAdjAudioTimecodeBackwardsCount = 0;
	protected int lastAdjVideoTimecodeBackwardsCount = 0;
	/**
	 * Set once any H.264 frame packet arrives. When alignAudioWithVideo is on, this switches audio
	 * fragment breaks to follow video key frames.
	 */
	protected boolean videoExists = false;
	/**
	 * Set by a video key frame and cleared when an audio fragment closes, so each key frame
	 * permits at most one aligned audio break.
	 */
	protected boolean videoHitKeyFrame = false;
	/**
	 * Counts the key-frame breaks skipped in a row because the fragment was shorter than the
	 * minimum duration.
	 */
	protected int videoMinDurationSkipBreakCount = 0;
	protected LiveStreamPacketizerSmoothStreaming smoothStreamingPacketizer = null;
	protected PlayReadyEncryptor playReadyEncryptorAudio = null;
	protected PlayReadyEncryptor playReadyEncryptorVideo = null;
	/**
	 * Holds the first three closed video fragment durations, used once to log whether they stay
	 * under 4.1 seconds.
	 */
	protected long[] fragmentDurations = new long[3];
	protected int fragmentDurationIndex = 0;
	/**
	 * Reorders packets by absolute timecode when packetSortTime is positive.
	 */
	protected LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();
	protected List<SmoothStreamingPendingDataFragment> pendingDataFragments = new ArrayList<SmoothStreamingPendingDataFragment>();
	/**
	 * Absolute timecode in milliseconds of the last data track callback, or -1 before the first
	 * one.
	 */
	protected long lastLiveDataRequestTimecode = -1L;

	/**
	 * Must run before startStream or any packet, since every other method reads the packetizer.
	 */
	public void init(LiveStreamPacketizerSmoothStreaming smoothStreamingPacketizer)
	{
		this.smoothStreamingPacketizer = smoothStreamingPacketizer;
	}
	
	public void startStream(IMediaStream stream)
	{
		// Clears all handler state and the packetizer's open fragments before logging.
		clearPendingState();
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(FileChunk.split(518 / 162, "")+ smoothStreamingPacketizer.getContextStr() +"");
	}

	/**
	 * Drops timecode history, backwards counters, the data-event clock and any unsorted packets.
	 * It keeps pending fragments, key-frame state and codec info, so fragmenting continues from
	 * where it was.
	 */
	public void resetStream(IMediaStream stream)
	{
		lastAdjAudioTimecode = -1L;
		lastAdjVideoTimecode = -1L;
		lastAdjAudioTimecodeWarning = true;
		lastAdjVideoTimecodeWarning = true;
		lastAdjAudioTimecodeBackwardsCount = 0;
		lastAdjVideoTimecodeBackwardsCount = 0;
		videoMinDurationSkipBreakCount = 0;
		lastLiveDataRequestTimecode = -1L;
		packetSorter = new LiveReceiverPacketSorter();
	}
	
	/**
	 * Full reset used at stream start. It also waits for a new key frame, forgets whether video
	 * exists, discards every pending and queued fragment, and asks the packetizer to clear its
	 * current audio and video fragments.
	 */
	private final void clearPendingState()
	{
		waitingForKeyFrame = true;
		lastAdjAudioTimecode = -1L;
		lastAdjVideoTimecode = -1L;
		lastAdjAudioTimecodeWarning = true;
		lastAdjVideoTimecodeWarning = true;
		lastAdjAudioTimecodeBackwardsCount = 0;
		lastAdjVideoTimecodeBackwardsCount = 0;
		videoMinDurationSkipBreakCount = 0;
		videoExists = false;
		videoHitKeyFrame = false;
		fragmentDurations = new long[3];
		fragmentDurationIndex = 0;
		lastLiveDataRequestTimecode = -1L;
		packetSorter = new LiveReceiverPacketSorter();
		pendingAudioFragment = null;
		pendingVideoFragment = null;
		pendingAudioFragments.clear();
		pendingVideoFragments.clear();
		pendingDataFragments.clear();
		smoothStreamingPacketizer.clearFragmentAudio();
		smoothStreamingPacketizer.clearFragmentVideo();		
	}
	
	/**
	 * Sums the gaps between successive frame timecodes, plus the gap from the last frame to
	 * durationAccum, which the callers pass as the end timecode. A negative gap reuses the last
	 * positive one. Example: frames at 0, 200 and 100 with end 400 give 200 + 200 + 300 = 700. A
	 * fragment with no frames returns 0.
	 */
	public long recalculateDuration(SmoothStreamingPendingFragment fragment,long durationAccum)
	{
		long totalDuration = 0;
		long lastAdjaudioTimecode = -1;
		long lastDuration = 0;
		long curDuration = 0;
		long timecode = 0;
		for(IMP4MediaPacket packet : fragment.frames)
		{	
			timecode=packet.getTimecode();
			if(lastAdjaudioTimecode>=0)
			{
				curDuration = timecode-lastAdjaudioTimecode;
				// timecode went backwards: reuse the previous frame duration
				if(curDuration<0)
					curDuration = lastDuration;
				else
					lastDuration = curDuration;
				totalDuration+=curDuration;
			}
			lastAdjaudioTimecode = timecode;
		}
		// Adds the tail gap. If the end lies before the last frame, the previous gap is used
		// instead, or 0 if there was none.
		if(lastAdjaudioTimecode>=0)
		{
			curDuration = durationAccum-lastAdjaudioTimecode;
			if(curDuration<0)
				curDuration = lastDuration;
			totalDuration+=curDuration;
		}
		
		return totalDuration;
	}
	
	/**
	 * With sorting off, each packet is processed at once. Otherwise it is buffered, and whatever
	 * the sorter releases for absTC and the sort window is processed in order. A packet may
	 * therefore be handled on a later call, or several on one call.
	 */
	public void handlePacket(long absTC,IMediaStream stream, AMFPacket packet)
	{
		if (smoothStreamingPacketizer.packetSortTime <= 0)
		{
			handlePacketSorted(absTC, stream, packet);
			return;
		}
		packetSorter.addPacket(packet, absTC);
		List<AMFPacket> packetList = packetSorter.getPackets(absTC, smoothStreamingPacketizer.packetSortTime);
		if (packetList.size() > 0)
		{
			for (AMFPacket sortedPacket : packetList)
				handlePacketSorted(absTC, stream, sortedPacket);
		}
	}
	
	/**
	 * Routes one packet by type: 0x08 is audio, 0x09 is video, and 18 or 15 is data. Any exception
	 * is logged and the packet is abandoned, but the backwards-timecode check at the end still
	 * runs.
	 */
	public void handlePacketSorted(long absTC,IMediaStream stream, AMFPacket packet)
	{
		int packetType = packet.getType();
		int packetSize = packet.getSize();
		long absoluteTimecode = packet.getAbsTimecode();
		// From here on, timecodes are in 100-nanosecond ticks: 1 ms becomes 10000, so 1500 ms
		// becomes 15,000,000. Every millisecond setting is also multiplied by 10000 before it is
		// compared.
		long timecode = absoluteTimecode * 10000L;

		try
		{
			if (smoothStreamingPacketizer.enableDataEvents)
			{
				// Data track callbacks fire on the first packet, then whenever the absolute
				// timecode has moved dataEventFrequency milliseconds past the last callback.
				// Packets of any type advance this clock.
				if ((lastLiveDataRequestTimecode == -1) || (absoluteTimecode >= (lastLiveDataRequestTimecode + smoothStreamingPacketizer.dataEventFrequency)))
				{
					performDataTrackCallbacks(absoluteTimecode);
					lastLiveDataRequestTimecode = absoluteTimecode;
				}
			}

			if (packetType == 0x08)
			{
				// An audio tag needs its flags byte and the codec-specific second byte.
				if (packetSize < 2)
					return;

				byte packetData[] = packet.getData();
				
				// In an AAC tag the second byte is the packet type: 0 is the sequence header and 1
				// is raw frame data.
				int soundFlags = packetData[0] & 0xFF;
				int soundCodecId = packetData[1] & 0xFF;
				int soundFormat = FLVUtils.getAudioCodec(soundFlags);
				
				// only AAC (10) and MP3 (2) are handled
				if(soundFormat!=10 && soundFormat!=2)
					return;
				
				// AAC packets that are not frames never reach a fragment. A sequence header
				// updates the audio info; any other type besides 0 and 1 is ignored.
				if(soundFormat==10 && soundCodecId != 1)
				{
					// AAC sequence header
					if(soundCodecId == 0)
					{
						AACFrame aacFrame = AACUtils.decodeAACCodecConfig(packetData, 2);
						if(aacFrame!=null)
						{
							mediaInfoAudio.setAudioSamplingRate(aacFrame.getSampleRate());
							mediaInfoAudio.setAudioChannels(aacFrame.getChannels());
							mediaInfoAudio.setAudioBitsPerSample(16);
							// The packet size is bytes per 16-bit sample frame, 2 per channel, so
							// stereo gives 4.
							mediaInfoAudio.setAudioPacketSize(aacFrame.getChannels() << 1);
						}
						
						mediaInfoAudio.setAudioFourCC(Base64.lastIndexOf("", 25 * 55));
						mediaInfoAudio.setAudioTag(Base64.lastIndexOf("", -60 - -34));

						// The wave format is built from the config bytes after the two-byte tag
						// header and replaces any earlier one, so a new sequence header mid-stream
						// changes the track info.
						byte waveFormatEx[] = AACUtils.codecConfigToWaveFormatEX(packetData, 2, packetSize - 2);
						mediaInfoAudio.setAudioWaveFormatEx(waveFormatEx);
					}
					return;
				}
				
				// MP3 has no sequence header, so the info comes from a frame header. This block
				// repeats on each MP3 packet until a wave format is produced.
				if(soundFormat == 2 && mediaInfoAudio.getAudioWaveFormatEx() == null)
				{
					// Needs the flags byte plus a full 4-byte MP3 frame header.
					if(packetSize<5)
						return;
					byte mp3Data[] = new byte[4];
					System.arraycopy(packetData, 1, mp3Data, 0, mp3Data.length);
					byte waveFormatEx[] = MP3Utils.mp3FrameToWaveFormatEX(mp3Data); 
					if(waveFormatEx !=null)
						mediaInfoAudio.setAudioWaveFormatEx(waveFormatEx);
					MP3HeaderData headerData = new MP3HeaderData();
					
					// A zero result means no frame sync was found, and the rate and channel info
					// are left unchanged.
					int mp3Header = MP3BufferedDecoder.syncHeader((byte) 0, mp3Data, headerData);
					if(mp3Header!=0)
					{
						MP3BufferedDecoder.decodeHeader(mp3Header, 0, headerData);
						
						int mpegVersion = MP3BufferedDecoder.frequency(headerData);
						// Channel count defaults to 2; only mode 3 gives 1.
						int mpegChannels = 2;

						switch (headerData.h_mode) //0:stereo,1:joint,2:dual,3:single
						{
							case 0:
								mpegChannels = 2;
								break;
							case 1:
								mpegChannels = 2;
								break;
							case 2:
								mpegChannels = 2;
								break;
							case 3:
								mpegChannels = 1;
								break;
							default:
								break;
						}
						// The value returned by frequency() is stored as the sampling rate.
						mediaInfoAudio.setAudioSamplingRate(mpegVersion);
						mediaInfoAudio.setAudioChannels(mpegChannels);
						mediaInfoAudio.setAudioBitsPerSample(16);
						mediaInfoAudio.setAudioPacketSize(mpegChannels << 1);
					}
					mediaInfoAudio.setAudioFourCC(Base64.lastIndexOf("", 29 * 21));
					mediaInfoAudio.setAudioTag(headerData.h_layer<3 ? Base64.lastIndexOf("", 21 * 17) : Base64.lastIndexOf("", 336 / 55));
					// Layers below 3 get a different tag, and a warning naming the object type is
					// logged.
					if(headerData.h_layer<3)
					{
						String s = Base64.lastIndexOf("", 33 + 79)+MP3Utils.layerToObjectType(headerData.h_layer);
						WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(FileChunk.split(22 + 2, "")+stream.getContextStr()+Base64.lastIndexOf("", 72 + 57)+s+FileChunk.split(67 - 66, ""));
					}
				}
				// Until a wave format exists, from an AAC sequence header or an MP3 frame, audio
				// packets are dropped.
				if (mediaInfoAudio.getAudioWaveFormatEx() == null)
					return;

				if (pendingAudioFragment != null)
				{
					boolean breakAudioFragment = false;
					
					// In aligned mode the fragment breaks only once it holds a frame and either a
					// video key frame has arrived since the last audio break or the accumulated
					// duration passes the maximum. Otherwise it breaks when the packet falls
					// before the fragment start or lies more than the target past it. Example: a
					// 2000 ms target breaks once the gap exceeds 20,000,000 ticks.
					if (videoExists && smoothStreamingPacketizer.alignAudioWithVideo)
					{
						if ((pendingAudioFragment.startTime >= 0) && (pendingAudioFragment.frames.size() > 0) && (videoHitKeyFrame || pendingAudioFragment.durationAccum > (smoothStreamingPacketizer.smoothFragmentMaximumAudioDuration * 10000)))
							breakAudioFragment = true;
					}
					else
					{
						if ((pendingAudioFragment.startTime >= 0) && ((timecode < pendingAudioFragment.startTime) || ((timecode - pendingAudioFragment.startTime) > (smoothStreamingPacketizer.smoothFragmentTargetAudioDuration * 10000))))
							breakAudioFragment = true;
					}
					
					if (breakAudioFragment)
					{
						// Consumes the key-frame signal, so the next aligned audio break waits for
						// another key frame.
						videoHitKeyFrame = false;
											
						// The closing fragment ends at the timecode of the packet that breaks it,
						// which also starts the next fragment. A negative span falls back to
						// summing the frame gaps.
						pendingAudioFragment.duration = timecode - pendingAudioFragment.startTime;
						if (pendingAudioFragment.duration < 0)
							pendingAudioFragment.duration=recalculateDuration(pendingAudioFragment,timecode);
						pendingAudioFragments.add(pendingAudioFragment);

						// The packetizer learns the fragment's span before its header exists.
						// Headers are sent below once enough later fragments are queued.
						smoothStreamingPacketizer.endFragmentAudio(pendingAudioFragment.startTime, timecode);

						// rebuild the fragment headers
						Map<Long, SmoothStreamingFragmentHeader> fragHeaders = buildAudioFragmentHeaders(pendingAudioFragments);

						Iterator<Long> fragIter = fragHeaders.keySet().iterator();
						while (fragIter.hasNext())
						{
							Long key = fragIter.next();
							SmoothStreamingFragmentHeader header = fragHeaders.get(key);
							smoothStreamingPacketizer.setFragmentAudioHeader(key, header, mediaInfoAudio);
						}
						fragHeaders.clear();

						pendingAudioFragment = null;
					}
				}
				
				// A new fragment starts at the current packet, so the packet that broke the old
				// fragment becomes the first of the new one.
				if (pendingAudioFragment == null)
				{
					pendingAudioFragment = new SmoothStreamingPendingFragment();
					
					if (pendingAudioFragment.startTime == -1)
						pendingAudioFragment.startTime = timecode;
			
					smoothStreamingPacketizer.startFragmentAudio(pendingAudioFragment.startTime);
					
					// When audio PlayReady is on, each fragment gets its own sample encryption
					// record.
					if(smoothStreamingPacketizer.playReadyEncryptorAudio!=null)
						pendingAudioFragment.playReadySampleData = new PlayReadySampleData();
				
				}
				
				// Equal timecodes are accepted; only strictly smaller ones count as backwards.
				if ((lastAdjAudioTimecode >= 0) && (timecode < lastAdjAudioTimecode))
				{
					// timecode went backwards: drop the packet
					if (lastAdjAudioTimecodeWarning)
					{
						WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.lastIndexOf("", 24 + 60) + smoothStreamingPacketizer.getContextStr() + Base64.lastIndexOf("", 42 + 31)+timecode+""+lastAdjAudioTimecode);
						lastAdjAudioTimecodeWarning = false;
					}
					lastAdjAudioTimecodeBackwardsCount++;
				}
				else
				{
					if (lastAdjAudioTimecode >= 0)
					{
						// durationAccum grows by the gap to the previous accepted packet. A zero
						// gap is replaced by sampleRate / audioSamplesPerFrame, which is 48000 /
						// 1024 = 46 with the defaults. Only the aligned break rule reads this
						// total.
						long timecodeDiff = timecode - lastAdjAudioTimecode;
						if (timecodeDiff <= 0)
						{
							int audioSampleRate = 48000;
							if (mediaInfoAudio != null)
								audioSampleRate = mediaInfoAudio.getAudioSamplingRate();
							timecodeDiff = audioSampleRate / audioSamplesPerFrame;
						}
						pendingAudioFragment.durationAccum += timecodeDiff;
					}
					lastAdjAudioTimecode = timecode;
					// A forward packet ends any run of backwards packets.
					lastAdjAudioTimecodeBackwardsCount = 0;

					// The payload starts after the flags byte for MP3, and after the flags and
					// packet-type bytes for AAC.
					int frameOffset = 1;
					if (soundFormat == 10)
						frameOffset = 2;

					SmoothStreamingMediaPacket mediaPacket = new SmoothStreamingMediaPacket();
					mediaPacket.setType(8);
					mediaPacket.setTimecode(timecode);
					
					// When encrypting, the packet's fragments come from the encryption result. If
					// encryption returns null, the packet is still stored, but no fragment list is
					// set on it.
					if(smoothStreamingPacketizer.playReadyEncryptorAudio!=null)
					{
						PlayReadyEncryptionResult est = PlayReadyUtils.encryptAudio(smoothStreamingPacketizer.playReadyEncryptorAudio, packetData, frameOffset, packetSize - frameOffset);
						if(est!=null)
						{
							mediaPacket.setFragmentList(est.getFragments());
							pendingAudioFragment.playReadySampleData.add(est);
						}
					}
					else
					{
						mediaPacket.getFragmentList().addPacketFragment(new PacketFragment(packetData, frameOffset, packetSize - frameOffset));
					}
					
					// The packetizer receives the sample under the fragment's start time. The
					// frame list and size kept here feed the header and the bitrate later.
					smoothStreamingPacketizer.addFragmentAudioMediaPacket(pendingAudioFragment.startTime, mediaPacket);

					pendingAudioFragment.frames.add(mediaPacket);
					pendingAudioFragment.size += mediaPacket.getSize();
				}
			}
			else if (packetType == 0x09)
			{
				// Video tags carry flags, the AVC packet type and a 3-byte composition offset
				// before the payload, so anything under 5 bytes is dropped.
				if (packetSize < 5)
					return;

				byte packetData[] = packet.getData();
				int packetOffset = 5;
				int packetLen = packetSize - packetOffset;

				int videoFlags = packetData[0] & 0xFF;
				int videoType = packetData[1] & 0xFF;

				// Frame type 1 is a key frame.
				int videoFrameType = FLVUtils.getFrameType(videoFlags);
				int videoCodecId = FLVUtils.getVideoCodec(videoFlags);

				// only H.264 (7) is handled
				if(videoCodecId!=7)
					return;

				// AVC packets that are not frames update the video info only when they are a
				// type-0 sequence header; other types are ignored.
				if ((videoCodecId == 7) && (videoType != 1))
				{
					// AVC sequence header
					if (videoType == 0)
					{
						h264CodecConfigPart = H264Utils.breakApartAVCC(packetData, packetOffset, packetLen);
						h264CodecConfigInfo = H264Utils.decodeAVCC(packetData, packetOffset);

						if(h264CodecConfigPart!=null)
						{						
							byte privateData[] = H264Utils.configPartsToSmoothPrivateData(h264CodecConfigPart);
							mediaInfoVideo.setVideoCodecPrivateData(privateData);
						}
						
						mediaInfoVideo.setVideoWidth(h264CodecConfigInfo.width);
						mediaInfoVideo.setVideoHeight(h264CodecConfigInfo.height);
						mediaInfoVideo.setDisplayWidth(h264CodecConfigInfo.displayWidth);
						mediaInfoVideo.setDisplayHeight(h264CodecConfigInfo.displayHeight);
						mediaInfoVideo.setVideoFourCC(Base64.lastIndexOf("", 20 + 71));
					}
				}
				else
				{
					// Any H.264 frame packet marks the stream as having video, even one dropped
					// while waiting for a key frame.
					videoExists = true;
					int ctts = 0;

					// The composition time offset is scaled from milliseconds to ticks.
					if ((videoCodecId == 7) && (packetSize >= 5))
						ctts = (int)(FLVUtils.getVideoTimecodeOffset(packetData) * 10000);

					if (waitingForKeyFrame && (videoFrameType != 1))
						return;

					if (videoFrameType == 1)
						videoHitKeyFrame= true;
						
					waitingForKeyFrame = false;

					// Without a received sequence header, the stream's stored config packet for
					// this time is parsed instead. If none is available the frame is dropped, even
					// though waitingForKeyFrame has already been cleared.
					if (h264CodecConfigPart == null)
					{
						AMFPacket videoConfigFrame = stream.getVideoCodecConfigPacket(absoluteTimecode);
						if (videoConfigFrame != null)
							h264CodecConfigPart = H264Utils.breakApartAVCC(videoConfigFrame.getData(), 5, videoConfigFrame.getSize() - 5);
					}

					if (h264CodecConfigPart == null)
						return;

					if (pendingVideoFragment != null)
					{
						boolean breakVideoFragment = false;

						// Video fragments break only at key frames, and only once the current
						// fragment holds a frame.
						if (videoFrameType == 1 && pendingVideoFragment.frames.size() > 0)
							breakVideoFragment = true;

						// A break that would leave a fragment shorter than the minimum is skipped,
						// but only three times in a row; the fourth is kept. Example: with a 2000
						// ms minimum and key frames every 400 ms, the breaks at 400, 800 and 1200
						// ms are skipped and the break at 1600 ms happens.
						if (breakVideoFragment && smoothStreamingPacketizer.smoothMinimumVideoFragmentDuration > 0)
						{
							long tc = timecode - pendingVideoFragment.startTime;
							if ((tc > 0) && (tc < (smoothStreamingPacketizer.smoothMinimumVideoFragmentDuration * 10000)))
							{
								videoMinDurationSkipBreakCount++;
								if (videoMinDurationSkipBreakCount < 4)
									breakVideoFragment = false;
							}
						}

						if (breakVideoFragment)
						{
							pendingVideoFragment.duration = timecode - pendingVideoFragment.startTime;

							if (pendingVideoFragment.duration < 0)
								pendingVideoFragment.duration=recalculateDuration(pendingVideoFragment,timecode);

							pendingVideoFragments.add(pendingVideoFragment);

							smoothStreamingPacketizer.endFragmentVideo(pendingVideoFragment.startTime, timecode);

							videoMinDurationSkipBreakCount = 0;

							// Records the duration. The log below fires only once, when the third
							// fragment closes, because the index keeps counting past the array
							// length.
							fragmentDurations[fragmentDurationIndex % fragmentDurations.length] = pendingVideoFragment.duration;
							fragmentDurationIndex++;
							if (fragmentDurationIndex == fragmentDurations.length)
							{
								String sb = "";
								boolean allDone = true;
								for (int i = 0; i < fragmentDurations.length; i++)
								{
									if (i > 0)
										sb += "";
									// Ticks are divided by 1,000,000 with integer division and
									// then by 10, giving seconds truncated to tenths. For example,
									// 41,999,999 ticks gives 4.1, which counts as too long.
									double durationMS = fragmentDurations[i] / 1000000L / 10.0;
									if (durationMS >= 4.1)
										allDone = false;
									sb += durationMS + "";
								}
								if (allDone)
								{
									WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.lastIndexOf("", 105 - 66) + smoothStreamingPacketizer.getContextStr() +FileChunk.split(-6 - -55, "") +sb+"");
								}
								else
									WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(FileChunk.split(3 - -13, "")+ smoothStreamingPacketizer.getContextStr() +Base64.lastIndexOf("", 75 + 113)+sb+"");
							}

							// Same queueing and header hand-off as for audio, but using the video
							// media info.
							Map<Long, SmoothStreamingFragmentHeader> fragHeaders = buildVideoFragmentHeaders(pendingVideoFragments);

							Iterator<Long> fragIter = fragHeaders.keySet().iterator();
							while (fragIter.hasNext())
							{
								Long key = fragIter.next();
								SmoothStreamingFragmentHeader header = fragHeaders.get(key);
								smoothStreamingPacketizer.setFragmentVideoHeader(key, header, mediaInfoVideo);
							}
							fragHeaders.clear();
							pendingVideoFragment = null;
						}
					}

					if (pendingVideoFragment == null)
					{
						pendingVideoFragment = new SmoothStreamingPendingFragment();

						if (pendingVideoFragment.startTime == -1)
							pendingVideoFragment.startTime = timecode;

						smoothStreamingPacketizer.startFragmentVideo(timecode);
					
						if(smoothStreamingPacketizer.playReadyEncryptorVideo!=null)
							pendingVideoFragment.playReadySampleData = new PlayReadySampleData();
					}

					// Equal timecodes are accepted here as well; video keeps no duration total.
					if ((lastAdjVideoTimecode >= 0) && (timecode < lastAdjVideoTimecode))
					{
						// timecode went backwards: drop the packet
						if (lastAdjVideoTimecodeWarning)
						{
							WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.lastIndexOf("", 950 / 153) + smoothStreamingPacketizer.getContextStr() + Base64.lastIndexOf("", 405 / 107)+timecode+""+lastAdjVideoTimecode);
							lastAdjVideoTimecodeWarning = false;
						}
						lastAdjVideoTimecodeBackwardsCount++;
					}
					else
					{
						lastAdjVideoTimecode = timecode;
						lastAdjVideoTimecodeBackwardsCount = 0;

						// The NAL length-field size comes from the sequence header, or 4 is
						// assumed. Any other size is rewritten to 4-byte lengths in a new array
						// that starts at offset 0. If the rewrite returns null, the original data
						// is kept.
						int nalLen = 4;
						if (h264CodecConfigInfo != null)
							nalLen = h264CodecConfigInfo.nalUnitLen;

						if (nalLen != 4)
						{
							byte[] origData = H264Utils.fixNALUnitSizeLen(packetData, packetOffset, packetLen, nalLen, 4);
							if (origData != null)
							{
								packetData = origData;
								packetOffset = 0;
								packetLen = packetData.length;
							}
						}

						PacketFragmentList fragmentListVideo = null;
										
						// Major version 2 and up keep the length-prefixed frame as one fragment,
						// encrypting it when video PlayReady is on, with
						// smoothPlayReadyH264ClearSize passed to the encryptor. Older versions
						// split the frame into delimited NAL units using the config parts.
						if(smoothStreamingPacketizer.smoothStreamingMediaMajorVersion>=2)
						{
							if(smoothStreamingPacketizer.playReadyEncryptorVideo!=null)
							{
								PlayReadyEncryptionResult est = PlayReadyUtils.encryptVideo(smoothStreamingPacketizer.playReadyEncryptorVideo, packetData, packetOffset, packetLen, smoothStreamingPacketizer.smoothPlayReadyH264ClearSize);
								if(est!=null)
								{
									fragmentListVideo = est.getFragments();
									pendingVideoFragment.playReadySampleData.add(est);
								}
							}
							else
							{
								fragmentListVideo = new PacketFragmentList();
								fragmentListVideo.addPacketFragment(new PacketFragment(packetData, packetOffset, packetLen));
							}
						}
						else
							fragmentListVideo = H264Utils.breakH264PacketIntoDelimitedNALUnits(packetData, packetOffset, packetLen, videoFrameType, h264CodecConfigPart);
										
						// A null fragment list, from failed encryption or splitting, drops the
						// frame, but its timecode stays accepted.
						if (fragmentListVideo != null)
						{
							SmoothStreamingMediaPacket mediaPacket = new SmoothStreamingMediaPacket();
							mediaPacket.setType(9);
							mediaPacket.getFragmentList().addPacketFragments(fragmentListVideo);

							mediaPacket.setTimecode(timecode);
							mediaPacket.setCTTS(ctts);
							mediaPacket.setFrameType(videoFrameType);
							smoothStreamingPacketizer.addFragmentVideoMediaPacket(pendingVideoFragment.startTime, mediaPacket);

							pendingVideoFragment.frames.add(mediaPacket);
							pendingVideoFragment.size += fragmentListVideo.size();
						}
					}
				}
			}
			else if (((packetType == 18) || (packetType == 15)) && smoothStreamingPacketizer.enableDataEvents)
			{
				// Data messages reach the packetizer's data handler only when data events are
				// enabled; with no handler they are dropped.
				IHTTPStreamerSmoothLivePacketizerDataHandler dataHandler = smoothStreamingPacketizer.getDataHandler();
				if (dataHandler != null)
					dataHandler.onFillChunkDataPacket(packet);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(FileChunk.split(-50 - -5, "") + e.toString());
			e.printStackTrace();
		}

		// More than 10 consecutive backwards packets on either track logs a warning and clears the
		// timecode history. The next packet is then accepted whatever its timecode.
		if ((lastAdjAudioTimecodeBackwardsCount > 10) || (lastAdjVideoTimecodeBackwardsCount > 10))
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.lastIndexOf("", 1305 / 208)+ smoothStreamingPacketizer.getContextStr() + Base64.lastIndexOf("", 43 * 7)+lastAdjAudioTimecodeBackwardsCount + "" + lastAdjVideoTimecodeBackwardsCount+FileChunk.split(23 - 21, ""));
			lastAdjAudioTimecodeBackwardsCount = 0;
			lastAdjVideoTimecodeBackwardsCount = 0;
			resetStream(stream);
		}
	}
	
	/**
	 * Computes bits per second over all queued fragments as total bytes × 8 × 10,000,000 / total
	 * ticks. Example: 100,000 bytes over 20,000,000 ticks (2 s) gives 400,000. Returns 0 when the
	 * durations sum to zero or less.
	 */
	private final int calculateBitrate(List<SmoothStreamingPendingFragment> fragments)
	{
		long totalDuration = 0;
		long totalSize = 0;
		
		Iterator<SmoothStreamingPendingFragment> iter = fragments.iterator();
		SmoothStreamingPendingFragment fragment = null;
		while(iter.hasNext())
		{
			fragment = iter.next();
			totalDuration += fragment.duration;
			totalSize += fragment.size;
		}
		
		int mediaBitrate = 0;
		if (totalDuration > 0)
			mediaBitrate = (int) (totalSize * 8 * 10000000L / totalDuration);
		
		return mediaBitrate;
	}

	
	
	/**
	 * While more than readAheadSize fragments remain, turns the oldest into moof headers and
	 * removes each from the list. The newest readAheadSize stay queued because each header lists
	 * their start times and durations. The bitrate is measured over the whole queue until a
	 * positive value has been stored.
	 */
	private final Map<Long, SmoothStreamingFragmentHeader> buildVideoFragmentHeaders(List<SmoothStreamingPendingFragment> fragments)
	{
		Map<Long, SmoothStreamingFragmentHeader> outHeaders = new HashMap<Long, SmoothStreamingFragmentHeader>();

		while(fragments.size() > smoothStreamingPacketizer.readAheadSize)
		{
			// Calculate bitrate - until a bitrate is set 
			if (mediaInfoVideo.getVideoBitrate() <= 0)
			{
				int mediaBitrate = calculateBitrate(fragments);
				if (mediaBitrate > 0)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.lastIndexOf("", 45 - 25) + smoothStreamingPacketizer.getContextStr() + Base64.lastIndexOf("", 830 / 220)+mediaBitrate);
					mediaInfoVideo.setVideoBitrate(mediaBitrate);
				}
			}
			
			try
            {
	            SmoothStreamingPendingFragment pendingVideoFragment = fragments.remove(0);
	            // The next fragment's start marks where this one ends.
	            long lastTimecode = fragments.get(0).startTime;

	            MP4FragmentWriterContext context = new MP4FragmentWriterContext();
	            MP4FragmentWriterMedia media = new MP4FragmentWriterMedia();
	            media.packets = pendingVideoFragment.frames;
	            media.lastTimecode = lastTimecode;
	            media.timescaleAdjust = 1;
	            
	            media.playReadySampleData = pendingVideoFragment.playReadySampleData;
	            // The encryption sample data is flushed before the writer reads it.
	            if(media.playReadySampleData!=null)
	                media.playReadySampleData.flush();
	            
	            media.startTimecode = pendingVideoFragment.startTime;
	            media.duration = pendingVideoFragment.duration;
	            media.readAheadDurations = new long[smoothStreamingPacketizer.readAheadSize];
	            media.readAheadStartTimes = new long[smoothStreamingPacketizer.readAheadSize];

	            // The loop condition guarantees that at least readAheadSize fragments remain after
	            // the removal.
	            for (int c = 0; c < smoothStreamingPacketizer.readAheadSize; c++)
	            {
	                media.readAheadStartTimes[c] = fragments.get(c).startTime;
	                media.readAheadDurations[c] = fragments.get(c).duration;
	            }

	            int fragmentLen = MP4FragmentWriter.getFragmentSize(media, false);
	            int mdatSize = MP4FragmentWriter.getMediaSize(media);
	            byte fragmentData[] = new byte[fragmentLen];

	            // Each writer call fills its box at the given offset and returns the next offset.
	            // The order is moof (mfhd, then traf with tfhd, trun, sdtp, the optional PlayReady
	            // box and uuid), then the mdat header sized from getMediaSize. No sample bytes are
	            // copied into this buffer.
	            int offset = 0;
	            offset = MP4FragmentWriter.writeStartMOOF(fragmentData, offset, context);
	            offset = MP4FragmentWriter.writeAtomMFHD(fragmentData, offset, context, media);
	            offset = MP4FragmentWriter.writeStartTRAF(fragmentData, offset, context);
	            offset = MP4FragmentWriter.writeAtomTFHD(fragmentData, offset, context, media);
	            offset = MP4FragmentWriter.writeAtomTRUN(fragmentData, offset, context, media);
	            offset = MP4FragmentWriter.writeAtomSDTP(fragmentData, offset, context, media);
	            
	            if(media.playReadySampleData!=null)
	                offset = MP4FragmentWriter.writeAtomPlayReadyTrackUUID(fragmentData, offset, context, media);
	            
	            offset = MP4FragmentWriter.writeAtomUUID(fragmentData, offset, context, media);
	            offset = MP4FragmentWriter.writeStopTRAF(fragmentData, offset, context);
	            offset = MP4FragmentWriter.writeStopMOOF(fragmentData, offset, context);
	            offset = MP4FragmentWriter.writeStartMDAT(fragmentData, offset, context);
	            offset = MP4FragmentWriter.writeStopMDAT(fragmentData, offset, context, mdatSize);
	            
	            
	            SmoothStreamingFragmentHeader header = new SmoothStreamingFragmentHeader();
	            PacketFragment packetFragment = new PacketFragment(fragmentData, 0, fragmentLen);
	            header.setHeaderData(packetFragment);

	            // The key is the start time, the same key used when the fragment was opened and
	            // its samples were added.
	            outHeaders.put(new Long(pendingVideoFragment.startTime), header);
            }
            catch (Exception e)
            {
            	// A failure loses the fragment already removed, and the loop moves on to the next
            	// one.
            	WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(FileChunk.split(1320 / 190, "") + e.toString());
        		e.printStackTrace();
            }
		}
		
		return outHeaders;
	}
	
	/**
	 * Same flow as the video builder, but using the audio bitrate and the audio media info.
	 */
	private final Map<Long, SmoothStreamingFragmentHeader> buildAudioFragmentHeaders(List<SmoothStreamingPendingFragment> fragments)
	{
		Map<Long, SmoothStreamingFragmentHeader> outHeaders = new HashMap<Long, SmoothStreamingFragmentHeader>();
		while (fragments.size() > smoothStreamingPacketizer.readAheadSize)
		{
			// Calculate bitrate
			if (mediaInfoAudio.getAudioBitrate() <= 0)
			{
				int mediaBitrate = calculateBitrate(fragments);
				if (mediaBitrate > 0)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.lastIndexOf("", -43 - -45)+ smoothStreamingPacketizer.getContextStr() +FileChunk.split(697 / 198, "") + mediaBitrate);
					mediaInfoAudio.setAudioBitrate(mediaBitrate);
				}
			}
					
			try
            {
	            SmoothStreamingPendingFragment pendingAudioFragment = fragments.remove(0);
	            long lastTimecode = fragments.get(0).startTime;

	            MP4FragmentWriterContext context = new MP4FragmentWriterContext();
	            MP4FragmentWriterMedia media = new MP4FragmentWriterMedia();
	            media.packets = pendingAudioFragment.frames;
	            media.lastTimecode = lastTimecode;
	            media.timescaleAdjust = 1;
	            
	            media.playReadySampleData = pendingAudioFragment.playReadySampleData;
	            if(media.playReadySampleData!=null)
	                media.playReadySampleData.flush();
	            
	            media.startTimecode = pendingAudioFragment.startTime;
	            media.duration = pendingAudioFragment.duration;
	            media.readAheadDurations = new long[smoothStreamingPacketizer.readAheadSize];
	            media.readAheadStartTimes = new long[smoothStreamingPacketizer.readAheadSize];

	            for (int c = 0; c < smoothStreamingPacketizer.readAheadSize; c++)
	            {
	                media.readAheadStartTimes[c] = fragments.get(c).startTime;
	                media.readAheadDurations[c] = fragments.get(c).duration;
	            }

	            int fragmentLen = MP4FragmentWriter.getFragmentSize(media, false);
	            int mdatSize = MP4FragmentWriter.getMediaSize(media);
	            byte fragmentData[] = new byte[fragmentLen];

	            int offset = 0;
	            offset = MP4FragmentWriter.writeStartMOOF(fragmentData, offset, context);
	            offset = MP4FragmentWriter.writeAtomMFHD(fragmentData, offset, context, media);
	            offset = MP4FragmentWriter.writeStartTRAF(fragmentData, offset, context);
	            offset = MP4FragmentWriter.writeAtomTFHD(fragmentData, offset, context, media);
	            offset = MP4FragmentWriter.writeAtomTRUN(fragmentData, offset, context, media);
	            offset = MP4FragmentWriter.writeAtomSDTP(fragmentData, offset, context, media);
	            
	            if(media.playReadySampleData!=null)
	                offset = MP4FragmentWriter.writeAtomPlayReadyTrackUUID(fragmentData, offset, context, media);
	            
	            offset = MP4FragmentWriter.writeAtomUUID(fragmentData, offset, context, media);
	            offset = MP4FragmentWriter.writeStopTRAF(fragmentData, offset, context);
	            offset = MP4FragmentWriter.writeStopMOOF(fragmentData, offset, context);
	            offset = MP4FragmentWriter.writeStartMDAT(fragmentData, offset, context);
	            offset = MP4FragmentWriter.writeStopMDAT(fragmentData, offset, context, mdatSize);
	            
	            
	            SmoothStreamingFragmentHeader header = new SmoothStreamingFragmentHeader();
	            PacketFragment packetFragment = new PacketFragment(fragmentData, 0, fragmentLen);
	            header.setHeaderData(packetFragment);

	            outHeaders.put(new Long(pendingAudioFragment.startTime), header);
            }
			catch (Exception e)
            {
	            WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(FileChunk.split(69 - 67, "")+ e.toString());
	            e.printStackTrace();
            }
		}
		
		return outHeaders;
	}

	/**
	 * Builds text-track fragments for data payloads, again holding back readAheadSize of them.
	 * Unlike audio and video, the payload itself is copied into the buffer after the mdat header.
	 */
	private final Map<Long, SmoothStreamingFragmentHeader> buildDataFragmentHeaders(List<SmoothStreamingPendingDataFragment> fragments)
	{
		MP4FragmentWriterContext context = null;
		MP4FragmentWriterMedia media = null;
		
		Map<Long, SmoothStreamingFragmentHeader> outHeaders = new HashMap<Long, SmoothStreamingFragmentHeader>();

		while(fragments.size() > smoothStreamingPacketizer.readAheadSize)
		{
			try
            {
	            SmoothStreamingPendingDataFragment pendingDataFragment = fragments.remove(0);

	            String dataPayload = pendingDataFragment.dataPayload;
	            if (dataPayload == null)
	            	dataPayload = "";
	            // getBytes uses the platform default charset; a null payload gives an empty mdat.
	            byte[] dataBytes = dataPayload.getBytes();
	            long startTime = pendingDataFragment.startTime;
	            long duration = pendingDataFragment.duration;

	            context = new MP4FragmentWriterContext();
	            media = new MP4FragmentWriterMedia();
	            media.timescaleAdjust = 1;
	            
	            media.startTimecode = startTime;
	            media.duration = duration;
	            media.readAheadDurations = new long[smoothStreamingPacketizer.readAheadSize];
	            media.readAheadStartTimes = new long[smoothStreamingPacketizer.readAheadSize];

	            for (int c = 0; c < smoothStreamingPacketizer.readAheadSize; c++)
	            {
	                media.readAheadStartTimes[c] = fragments.get(c).startTime;
	                media.readAheadDurations[c] = fragments.get(c).duration;
	            }

	            // The buffer size is the text-track header size plus the payload bytes.
	            int fragmentLen =  MP4TextTrackFragmentWriter.getFragmentSize(media) + dataBytes.length;
	            byte fragmentData[] = new byte[fragmentLen];

	            int offset = 0;
	            offset = MP4TextTrackFragmentWriter.writeStartMOOF(fragmentData, offset, context);
	            offset = MP4TextTrackFragmentWriter.writeAtomMFHD(fragmentData, offset, context, media);
	            offset = MP4TextTrackFragmentWriter.writeStartTRAF(fragmentData, offset, context);
	            offset = MP4TextTrackFragmentWriter.writeAtomTFHD(fragmentData, offset, context, media);
	            offset = MP4TextTrackFragmentWriter.writeAtomTRUN(fragmentData, offset, context, media);
	            offset = MP4TextTrackFragmentWriter.writeAtomSDTP(fragmentData, offset, context, media);
	            offset = MP4TextTrackFragmentWriter.writeAtomUUID(fragmentData, offset, context, media);
	            offset = MP4TextTrackFragmentWriter.writeStopTRAF(fragmentData, offset, context);
	            offset = MP4TextTrackFragmentWriter.writeStopMOOF(fragmentData, offset, context);
	            offset = MP4TextTrackFragmentWriter.writeStartMDAT(fragmentData, offset, context);
	            
	            // data payload goes right after the mdat header
	            int dataPayloadOffset = offset;
	            
	            // The stop call writes the mdat size from the payload length. Its returned offset
	            // is not used, because the payload copy uses the saved offset.
	            MP4TextTrackFragmentWriter.writeStopMDAT(fragmentData, offset, context, dataBytes.length);
	            
	            // Insert data payload
	            System.arraycopy(dataBytes, 0, fragmentData, dataPayloadOffset, dataBytes.length);
	            
	            SmoothStreamingFragmentHeader header = new SmoothStreamingFragmentHeader();
	            PacketFragment packetFragment = new PacketFragment(fragmentData, 0, fragmentLen);
	            header.setHeaderData(packetFragment);

	            outHeaders.put(new Long(pendingDataFragment.startTime), header);
            }
            catch (Exception e)
            {
            	// Errors here are logged under the DVR handler's logger.
            	WMSLoggerFactory.getLogger(DvrPacketHandler.class).error(Base64.lastIndexOf("", 59 * 29)+e.toString());
    			e.printStackTrace();
            }
		}

		return outHeaders;
	}
	
	/**
	 * Asks the data track handler for the payload at this absolute timecode in milliseconds, and
	 * queues it as a fragment lasting dataEventFrequency milliseconds in ticks. Each finished
	 * header goes to the packetizer with that duration. Nothing happens without a handler.
	 */
	public void performDataTrackCallbacks(long timecode)
	{
		IHTTPStreamerSmoothLivePacketizerDataTrackHandler dataTrackHandler = smoothStreamingPacketizer.getDataTrackHandler();
		if(dataTrackHandler==null)
			return;

		String dataPayload = dataTrackHandler.getTrackData(timecode);
		long packetSize = smoothStreamingPacketizer.dataEventFrequency * 10000;
		
		//	Build a pending data fragment
		SmoothStreamingPendingDataFragment pendingDataFragment = new SmoothStreamingPendingDataFragment();
		// Example: a timecode of 3000 ms with a frequency of 1000 ms gives a start of 30,000,000
		// ticks and a duration of 10,000,000 ticks.
		pendingDataFragment.startTime = timecode * 10000L;
		pendingDataFragment.duration = packetSize;
		pendingDataFragment.dataPayload = dataPayload;
		pendingDataFragments.add(pendingDataFragment);	
		
		Map<Long, SmoothStreamingFragmentHeader> fragHeaders = buildDataFragmentHeaders(pendingDataFragments);
		Iterator<Long> fragIter = fragHeaders.keySet().iterator();
		while (fragIter.hasNext())
		{
			Long key = fragIter.next();
			SmoothStreamingFragmentHeader header = fragHeaders.get(key);
			smoothStreamingPacketizer.addDataFragment(key, packetSize, header);
		}
		fragHeaders.clear();
	}

}
