/*
 * Turns a live stream of FLV-style AMF packets (type 9 video, 8 audio, 18 data) into timed chunks
 * handed to an ICupertinoChunkWriter. The two-argument handlePacket can reorder packets through a
 * LiveReceiverPacketSorter. The three-argument handlePacket then learns codecs, decodes codec
 * configuration, drops packets whose timecodes run backwards, derives 90 kHz timecodes and wraps
 * packets in CupertinoPacketHolder objects, bundling audio into small groups. handleHolder passes
 * each holder to handleHolderInternal, which picks chunk boundaries at key frames or by duration
 * and either writes the holder or defers it into pendingHolders for replay on the next flush.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.live.LiveReceiverPacketSorter;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class CupertinoPacketHandler
{
	private static final Class<CupertinoPacketHandler> selfClass = CupertinoPacketHandler.class;

	/**
	 * Set by resetStream so the next break-deciding holder (a key frame, or any valid holder in
	 * audio-only mode) forces a chunk break; it is cleared when that break happens.
	 */
	private boolean firstKeyPending = false;
	/**
	 * Video packets are dropped until a key frame arrives; the first key frame clears this and
	 * both reset methods set it again.
	 */
	private boolean waitingForKeyFrame = true;

    /**
     * Last accepted timecodes per packet type, in milliseconds, -1 when none yet; a packet earlier
     * than these is dropped, while an equal one is kept.
     */
    private long lastAudioTimecode = -1;
    private long lastVideoTimecode = -1;
    private long lastDataTimecode = -1;
    
    private boolean logVideoConfig = true;
    private boolean logAudioConfig = true;
    
    /**
     * Latest decoded AAC configuration; its sample rate and samples per frame drive the AAC
     * timecode smoothing in handlePacket.
     */
    private AACFrame aacConfig = null;
    /**
     * Running sample clock for AAC: aacSampleTotal counts samples from time zero at aacSampleRate,
     * and both stay -1 until the first AAC frame after a config.
     */
    private int aacSampleRate = -1;
    private long aacSampleTotal = -1;
    private int mp3SampleRate = -1;
    private long mp3SampleTotal = -1;
    
	/**
	 * Group holder collecting up to audioGroupCount audio holders before it is passed on as one
	 * unit; null when no group is open.
	 */
	private CupertinoPacketHolder audioGroup = null;

    /**
     * Stream-level codec ids taken from the publisher, -1 until known; the first* fields instead
     * keep the first codec id seen in any packet and are used by startChunk as fallbacks.
     */
    private int videoCodecId = -1;
    private int audioCodecId = -1;
    private int firstVideoCodecId = -1;
    private int firstAudioCodecId = -1;
    /**
     * False while holders are collected before the codec mix is known; it is only ever set to
     * true.
     */
    private boolean codecsResolved = false;
    /**
     * Timecode of the first holder seen while codecs were unresolved, the reference for the
     * waitForCodecTime limit.
     */
    private long firstTimecode = -1;

    private int streamMode = 1;		// 1=AV, 2=MP3 audio only, 3=AAC audio only

	/**
	 * Holders deferred by handleHolderInternal, replayed in arrival order whenever a flush is
	 * requested.
	 */
	private List<CupertinoPacketHolder> pendingHolders = new ArrayList<CupertinoPacketHolder>();

	private int audioGroupCount = 3;	
	/**
	 * Milliseconds of stream time to wait for both codec ids before resolving with whatever is
	 * known.
	 */
	private int waitForCodecTime = 9000;
	/**
	 * Target chunk length in milliseconds: key-frame chunks break at the next multiple of this
	 * after their first key frame, audio-only chunks once this much audio has gathered.
	 */
	private int chunkDurationTarget = 10000;
	private int chunkDurationTolerance = 500;
	/**
	 * Cap on deferred holders; once more than this are pending, codecs are resolved and chunk ends
	 * are forced.
	 */
	private int maxSaveHolderSize = 500;
	/**
	 * A key frame beyond this count within one chunk forces a break.
	 */
	private int maxChunkKeyCount = 50;
	/**
	 * When true, the video composition offset is added to the timecode before comparing with
	 * chunkBoundary.
	 */
	private boolean chunkBreakOnPTS = true;
	
	/**
	 * Reordering window in milliseconds; zero or less sends packets straight through.
	 */
	private int packetSortTime = 0;

    private boolean debugAACTimecodes = false;
    private boolean debugMP3Timecodes = false;
    private byte[] mp3HeaderBytes = null;
    private MP3HeaderData mp3HeaderData = null;

    private boolean enableDataEvents = true;

    private MediaCodecInfoAudio audioCodecInfo = null;
    private boolean audioCodecInfoSent = false;
    private MediaCodecInfoVideo videoCodecInfo = null;
    private boolean videoCodecInfoSent = false;

	/**
	 * End timecode of the latest audio holder and timecode of the key frame that began a break; an
	 * audio-and-video chunk closes once audio reaches that key.
	 */
	private long lastAudioEndTime = -1;
	private long lastKeyTimecode = -1;

	private boolean chunkStarted = false;

	/**
	 * Timecode of the current chunk's first valid holder, in milliseconds and in 90 kHz units,
	 * passed to startChunk.
	 */
	private long chunkStartTimecode = -1;
	private long chunkStartTimecode90 = -1;
	/**
	 * Adjusted timecode of the chunk's first key frame and the boundary derived from it; both
	 * return to -1 when a chunk is closed.
	 */
	private long chunkTimecodeBase = -1;
	private long chunkBoundary = -1;
	
	/**
	 * Key frames seen in the current chunk, compared with maxChunkKeyCount.
	 */
	private long keyFrameCount = 0;
	private boolean startChunkCalled = false;
	/**
	 * startChunkCalled means the writer has an open chunk; endChunkPending means it must be closed
	 * when the next valid holder arrives, so its end timecode is that holder's timecode.
	 */
	private boolean endChunkPending = false;
	
	private ICupertinoChunkWriter chunkWriter = null;
	/**
	 * Codec config packet that arrived while still waiting for a key frame; emitted just before
	 * the next accepted video packet.
	 */
	private AMFPacket pendingVideoConfigPacket = null;
	
	private boolean sortingEnabled = true;
	
	private String streamPath = null;

	/**
	 * Consecutive out-of-order drops per type; more than 10 of either triggers resetStream.
	 */
	private int audioDropCount = 0;
	private int videoDropCount = 0;
	/**
	 * While true, the next out-of-order drop of that type logs a warning and clears it; both reset
	 * methods set it back to true.
	 */
	private boolean audioWarnLogged = true;
	private boolean videoWarnLogged = true;
	
    private MediaCodecInfoAudio audioInfo = null;
    private MediaCodecInfoVideo videoInfo = null;

    /**
     * Used only when packetSortTime is positive; each reset replaces it, so packets the old sorter
     * still held are not processed.
     */
    private LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();
    /**
     * If set and no video codec is known when waiting ends, the video codec id is taken as 7
     * (H.264) and a warning is logged.
     */
    private boolean assumeStreamHasVideo = false;

    /**
     * Clears drop counters and timecode state before logging the stream path; unlike resetStream
     * it leaves firstKeyPending as it is.
     */
    public void startStream(IMediaStream stream)
    {
    	resetChunkState();
    	WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).info(Base64.lastIndexOf("", 580 / 88) + getStreamPath(stream) + "");
    }

	/**
	 * Same resets as resetChunkState plus firstKeyPending, so the next key frame opens a new
	 * chunk; also called after more than 10 consecutive drops.
	 */
	public void resetStream(IMediaStream stream)
	{
		audioDropCount = 0;
		videoDropCount = 0;
		audioWarnLogged = true;
		videoWarnLogged = true;
		lastVideoTimecode = lastAudioTimecode = -1;
		waitingForKeyFrame = true;
		firstKeyPending = true;
		packetSorter = new LiveReceiverPacketSorter();
	}

    private final void resetChunkState()
	{
    	audioDropCount = 0;
    	videoDropCount = 0;
    	audioWarnLogged = true;
    	videoWarnLogged = true;
    	lastVideoTimecode = lastAudioTimecode = -1;
    	waitingForKeyFrame = true;
    	packetSorter = new LiveReceiverPacketSorter();
	}

    /**
     * Builds the path used in log messages from the application, instance and stream names.
     */
    private final String getStreamPath(IMediaStream stream)
    {
    	return stream.getStreams().getAppInstance().getApplication().getName() + "" + stream.getStreams().getAppInstance().getName() + "" + stream.getName();
    }

    /**
     * With sorting on, the packet enters the sorter stamped with wall-clock time and every packet
     * the sorter releases for that time is processed in order, so the incoming packet may come out
     * in a later call.
     */
    public void handlePacket(IMediaStream stream, AMFPacket packet)
    {
    	if (packetSortTime > 0)
    	{
    		long sortMS = System.currentTimeMillis();
    		packetSorter.addPacket(packet, sortMS);
    		List<AMFPacket> packetList = packetSorter.getPackets(sortMS, packetSortTime);
    		if (packetList.size() > 0)
    		{
    			for(AMFPacket sortedPacket : packetList)
    			{
    				handlePacketSorted(stream, sortedPacket);
    			}
    		}
    	}
    	else
    	{
    		handlePacketSorted(stream, packet);
    	}
    }

    /**
     * Caches the stream path for handleHolderInternal's log messages, which has no stream
     * argument, then processes the packet without forcing a chunk end.
     */
    public void handlePacketSorted(IMediaStream stream, AMFPacket packet)
    {
    	this.streamPath = getStreamPath(stream);
    	boolean sortingEnabled = true;
    	if (sortingEnabled)
    		handlePacket(stream, packet, false);
    }

    public void handlePacket(IMediaStream stream, AMFPacket packet, boolean forceChunkEnd)
    {
    	try
    	{
	    	long pts = packet.getAbsTimecode();
			int packetType = packet.getType();
			int packetSize = packet.getSize();
			
			// Empty packets return before any state changes.
			if (packetSize <= 0)
				return;
			
			boolean isCodecConfig = false;
			boolean isKeyFrame = false;
			boolean validPacket = true;

	    	// Publisher codec ids are polled on every packet until codecs are resolved; each field
	    	// is filled the first time the stream reports something other than -1.
	    	if (codecsResolved == false)
	    	{
	    		int codecId;

	    		if (videoCodecId == -1)
	    		{
		    		codecId = stream.getPublishVideoCodecId();
		    		if (codecId != -1)
		    		{
		    			videoCodecId = codecId;
		        		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.split(17 * 61, "")+getStreamPath(stream)+FileChunk.split(843 / 136, "")+FLVUtils.videoCodecToString(codecId)+Base64.lastIndexOf("", 21 * 21)+isValidVideoCodec(codecId));
		    		}
	    		}

	    		if (audioCodecId == -1)
	    		{
		    		codecId = stream.getPublishAudioCodecId();
		    		if (codecId != -1)
		    		{
		    			audioCodecId = codecId;
		        		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.split(-56 - 8, "")+getStreamPath(stream)+FileChunk.split(126 - 69, "")+FLVUtils.audioCodecToString(codecId)+FileChunk.split(1204 / 227, "")+isValidAudioCodec(codecId));
		    		}
	    		}
	    	}
	    	
			// Per-packet codec ids read from the packet's first byte; from here to the end of the
			// method these locals shadow the stream-level fields of the same name.
			int audioCodecId = -1;
			int videoCodecId = -1;

			if (packetType == 9)
			{
				isCodecConfig = FLVUtils.isVideoCodecConfig(packet);
				isKeyFrame = FLVUtils.isVideoKeyFrame(packet);

				videoCodecId = FLVUtils.getVideoCodec(packet.getFirstByte());
				if (firstVideoCodecId == -1 && videoCodecId != -1)
					firstVideoCodecId = videoCodecId;
				
				if (isCodecConfig)
				{
					// the packet's video codec decides how the config is decoded
					switch(videoCodecId)
					{
						// An FLV AVC video tag has 5 header bytes (codec byte, packet type, 3-byte
						// composition time) before the AVCC record, so decoding starts at offset 5
						// and the stored config is size minus 5 bytes.
						case 7:
				    		H264CodecConfigInfo h264Info = packet.getSize()>5 ? H264Utils.decodeAVCC(packet.getData(), 5) : null;
				    		if (h264Info != null)
				    		{
				    			byte[] codecConfig = new byte[packet.getSize()-5];
				    			System.arraycopy(packet.getData(), 5, codecConfig, 0, codecConfig.length);
					    		videoInfo = new MediaCodecInfoVideo();
					    		videoInfo.setCodecId(7);
					    		videoInfo.setVideoLevel(h264Info.levelIDC);
					    		videoInfo.setVideoProfile(h264Info.profileIDC);
					    		videoInfo.setVideoWidth(h264Info.width);
					    		videoInfo.setVideoHeight(h264Info.height);
					    		videoInfo.setDisplayWidth(h264Info.displayWidth);
					    		videoInfo.setDisplayHeight(h264Info.displayHeight);
					    		videoInfo.setFrameRate(h264Info.frameRate);
					    		videoInfo.setCodecConfig(codecConfig);
					    		
				    			if (logVideoConfig)
				    			{
							        String codecStr = FileChunk.split(1266 / 231, "")+h264Info.profileIDC+""+h264Info.levelIDC;
							        // Baseline profile (66) at level 3.0 or lower logs one message
							        // and anything else another; only the first decoded config is
							        // logged.
							        if (h264Info.profileIDC == 66 && h264Info.levelIDC <= 30)
								        WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.lastIndexOf("", 214 / 40)+getStreamPath(stream)+Base64.lastIndexOf("", 33 * 27)+codecStr+FileChunk.split(-11 - -42, "")+h264Info.toString());
							        else
							        	WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.split(126 - 59, "")+getStreamPath(stream)+FileChunk.split(-15 - 15, "")+codecStr+FileChunk.split(816 / 210, "")+h264Info.toString());
				    				logVideoConfig = false;
				    			}
				    		}
				    		break;
						default:
							break;
					}
				}
				
				// Until a key frame passes, other video is marked invalid; a config packet among
				// them is saved in pendingVideoConfigPacket so it is not lost.
				if (waitingForKeyFrame)
				{
					if (isKeyFrame)
						waitingForKeyFrame = false;
					else
					{
						validPacket = false;
						if (isCodecConfig)
							pendingVideoConfigPacket = packet;
					}
				}
			}
			else if (packetType == 8)
			{
				isCodecConfig = FLVUtils.isAudioCodecConfig(packet);
				audioCodecId = FLVUtils.getAudioCodec(packet.getFirstByte());
				if (firstAudioCodecId == -1 && audioCodecId != -1)
					firstAudioCodecId = audioCodecId;

				if (isCodecConfig && audioCodecId == 10)
				{
		    		// The AAC config follows the sound-format byte and the AAC packet-type byte,
		    		// hence offset 2 and a minimum size of 4.
		    		aacConfig = packet.getSize()>=4 ? AACUtils.decodeAACCodecConfig(packet.getData(), 2) : null;
		    		if (aacConfig != null)
		    		{
		    			byte[] codecConfig = new byte[packet.getSize()-2];
		    			System.arraycopy(packet.getData(), 2, codecConfig, 0, codecConfig.length);
		    			
			    		audioInfo = new MediaCodecInfoAudio();
			    		audioInfo.setCodecId(10);
			    		audioInfo.setAudioObjectType(aacConfig.getProfileObjectType());
			    		audioInfo.setAudioSamplesPerFrame(aacConfig.getSampleCount());
			    		audioInfo.setAudioChannels(aacConfig.getChannels());
			    		audioInfo.setAudioSampleFrequency(aacConfig.getSampleRate());
			    		audioInfo.setCodecConfig(codecConfig);

		    			if (logAudioConfig)
		    			{
		    	        	String objTypeStr = FileChunk.split(357 / 87, "") + aacConfig.getProfileObjectType();
		    				// More than 2 channels or a rate above 48000 Hz selects a different
		    				// log message; both are informational.
		    				if (aacConfig.getChannels() > 2 || aacConfig.getSampleRate() > 48000)
		    					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.lastIndexOf("", -2 - -23)+getStreamPath(stream)+Base64.lastIndexOf("", 95 - 38)+objTypeStr+Base64.lastIndexOf("", -63 - -24)+aacConfig.toString());
		    				else
		    					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.split(51 * 23, "")+getStreamPath(stream)+FileChunk.split(146 / 33, "")+objTypeStr+FileChunk.split(59 - -62, "")+aacConfig.toString());
		    				logAudioConfig = false;
		    			}
		    		}
				}
				
				// MP3 has no config packet, so codec info is read from a frame header, which
				// starts after the one-byte audio tag header; this runs only while audioInfo is
				// still null.
				if (audioCodecId == 2 && audioInfo == null)
				{
					if (packet.getSize() >= 5)
					{
						byte[] headerBytes = new byte[4];
						MP3HeaderData headerData = new MP3HeaderData();

						System.arraycopy(packet.getData(), 1, headerBytes, 0, 4);

						// A zero result means the 4 bytes did not form a usable header, leaving
						// audioInfo null so the next MP3 packet tries again.
						int hdr = MP3BufferedDecoder.syncHeader((byte) 0, headerBytes, headerData);
			        	if (hdr != 0)
			        	{        				
			        		MP3BufferedDecoder.decodeHeader(hdr, 0, headerData);
			        		
			        		int sampleCount = MP3BufferedDecoder.samples_per_frame(headerData);
			        		int sampleRate = MP3BufferedDecoder.frequency(headerData);
			        		
				        	// Only header mode 3 (single channel) gives mono; each other mode maps
				        	// to 2 channels.
				        	int channelCount = 2;
				        	switch(headerData.h_mode)
				        	{
				        		case 0:	// regular stereo
				        			channelCount = 2;
				        			break;
				        		case 1:	// joint stereo
				        			channelCount = 2;
				        			break;
				        		case 2:	// dual channel
				        			channelCount = 2;
				        			break;
				        		case 3: // single channel
				        			channelCount = 1;
				        			break;
				        	}

				    		audioInfo = new MediaCodecInfoAudio();
				    		audioInfo.setCodecId(2);
				    		audioInfo.setAudioObjectType(MP3Utils.layerToObjectType(headerData.h_layer));
				    		audioInfo.setAudioSamplesPerFrame(sampleCount);
				    		audioInfo.setAudioChannels(channelCount);
				    		audioInfo.setAudioSampleFrequency(sampleRate);
				    		
			    			if (logAudioConfig)
			    			{
			    	        	String codecsStr = audioInfo.toCodecsStr();
			    				// Object type 34 is logged as information, any other as a warning.
			    				if (audioInfo.getAudioObjectType() != 34)
			    					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(FileChunk.split(13 * 55, "")+getStreamPath(stream)+FileChunk.split(33 * 31, "")+codecsStr+FileChunk.split(1030 / 201, ""));
			    				else
			    					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.split(19 * 21, "")+getStreamPath(stream)+Base64.lastIndexOf("\r\n", 30 + 50)+codecsStr+Base64.lastIndexOf("", 700 / 140));
			    				logAudioConfig = false;
			    			}
			        	}
					}
				}
			}
			else if (packetType != 18)
			{
				// Other packet types
				validPacket = false;
			}
			
			// Packet types other than 8, 9 and 18 arrive here already invalid and are never
			// forwarded.
			if (validPacket)
			{
				// check timecode order
				if (packetType == 8)
				{
					// Only strictly earlier timecodes are dropped; a drop bumps that type's
					// counter and an accepted packet zeroes it, so the counter measures
					// consecutive drops.
					if (lastAudioTimecode >= 0 && pts < lastAudioTimecode)
					{
						if (audioWarnLogged)
						{
							WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).warn(Base64.lastIndexOf("", 33 - -22)+getStreamPath(stream)+FileChunk.split(21 + 56, "")+pts+""+lastAudioTimecode);
							audioWarnLogged = false;
						}
						audioDropCount++;
						validPacket = false;
					}
					else
					{
						lastAudioTimecode = pts;
						audioDropCount = 0;
					}
				}
				else if (packetType == 9)
				{
					if (lastVideoTimecode >= 0 && pts < lastVideoTimecode)
					{
						if (videoWarnLogged)
						{
							WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).warn(Base64.lastIndexOf("", 18 + 116)+getStreamPath(stream)+Base64.lastIndexOf("", 501 / 73)+pts+""+lastVideoTimecode);
							videoWarnLogged = false;
						}
						videoDropCount++;
						validPacket = false;
					}
					else
					{
						lastVideoTimecode = pts;
						videoDropCount = 0;
					}
				}
				else if (packetType == 18)
				{
					// Out-of-order data packets are dropped without counting or logging.
					if (lastDataTimecode >= 0 && pts < lastDataTimecode)
					{
						validPacket = false;
					}
					else
						lastDataTimecode = pts;
				}

				if (validPacket == true)
				{
					if (packetType == 9)
					{
						// The saved config is emitted first and stamped with this packet's
						// timecodes, so it precedes the frame it configures.
						if (pendingVideoConfigPacket != null)
						{
							// Multiplying by 90 converts milliseconds to 90 kHz ticks, e.g. 1000
							// ms gives 90000.
							CupertinoPacketHolder configHolder = new CupertinoPacketHolder(pendingVideoConfigPacket, 9, videoCodecId, true, pts, pts*90);
							pendingVideoConfigPacket = null;
							handleHolder(configHolder);
						}
						CupertinoPacketHolder holder = new CupertinoPacketHolder(packet, 9, videoCodecId, isCodecConfig, pts, pts*90);
						holder.setKey(isKeyFrame);
						holder.setCodecInfo(videoInfo);
						handleHolder(holder);
					}
					else if (packetType == 8)
					{
			            // The default 90 kHz time comes from the millisecond timecode; the MP3 and
			            // AAC branches below may replace it with one derived from a running sample
			            // count, which avoids millisecond rounding.
			            long pts90 = pts * 90;
						if (packetSize >= 5 && audioCodecId == 2)
						{
							if (mp3HeaderBytes == null)
							{
								mp3HeaderBytes = new byte[4];
								mp3HeaderData = new MP3HeaderData();
							}
							System.arraycopy(packet.getData(), 1, mp3HeaderBytes, 0, 4);

							int hdr = MP3BufferedDecoder.syncHeader((byte) 0, mp3HeaderBytes, mp3HeaderData);
							if (hdr != 0)
							{
								MP3BufferedDecoder.decodeHeader(hdr, 0, mp3HeaderData);
				        		
				        		int sampleCount = MP3BufferedDecoder.samples_per_frame(mp3HeaderData);
				        		int sampleRate = MP3BufferedDecoder.frequency(mp3HeaderData);
				        		
				        		// Each frame adds its samples to the total; if the total,
				        		// converted to milliseconds, is within 1 ms of the packet
				        		// timecode, pts90 is computed from samples, otherwise the total is
				        		// re-anchored to the packet timecode. A new or changed sample rate
				        		// also re-anchors, and that frame keeps the default pts90.
				        		if (mp3SampleRate != -1 && mp3SampleRate == sampleRate)
				        		{
				        			mp3SampleTotal += sampleCount;
				        			long rtpTime = Math.round(mp3SampleTotal * 1000.0 / mp3SampleRate);
				        			int diff = (int)Math.abs(rtpTime - pts);
				        			if (debugMP3Timecodes)
				        				System.out.println(Base64.lastIndexOf("", 588 / 124)+diff+FileChunk.split(827 / 203, "")+rtpTime+""+pts+""+mp3SampleRate);
				        			if (diff <= 1)
				        			{
				    					pts90 = Math.round((double)(mp3SampleTotal*90000L)/mp3SampleRate);
				        			}
				        			else
					    			{
				    					mp3SampleTotal = Math.round(pts*mp3SampleRate/1000.0);
				        				if (debugMP3Timecodes)
				        					System.out.println(Base64.lastIndexOf("", 85 - 15)+mp3SampleTotal);
					    			}
				        		}
				        		else
				        		{
				        			mp3SampleRate = sampleRate;
				        			mp3SampleTotal = Math.round(pts*mp3SampleRate/1000.0);
				        		}
							}
						}
						else if (!isCodecConfig && audioCodecId == 10 && aacConfig != null)
						{
							// Same smoothing for AAC. At 44100 Hz a frame at 1000 ms anchors the
							// total at 44100; the next adds 1024 to reach 45124, or 1023 ms, and
							// if the packet says 1023, pts90 becomes round(45124*90000/44100) =
							// 92090 instead of 92070.
							if (aacSampleRate == -1 || aacSampleRate != aacConfig.getSampleRate())
							{
								aacSampleRate = aacConfig.getSampleRate();
								aacSampleTotal = Math.round(pts*aacSampleRate/1000.0);
							}
							else
							{
			        			aacSampleTotal += aacConfig.getSampleCount();
			        			long rtpTime = Math.round(aacSampleTotal * 1000.0 / aacSampleRate);
			        			int diff = (int)Math.abs(rtpTime - pts);
			        			if (debugAACTimecodes)
			        				System.out.println(Base64.lastIndexOf("", -12 - -23)+diff+Base64.lastIndexOf("", -41 - -23)+rtpTime+""+pts+""+aacSampleRate);
			        			if (diff <= 1)
			        			{
			    					pts90 = Math.round((double)(aacSampleTotal*90000L)/aacSampleRate);
			        			}
			        			else
				    			{
			    					aacSampleTotal = Math.round(pts*aacSampleRate/1000.0);
			        				if (debugAACTimecodes)
			        					System.out.println(Base64.lastIndexOf("", 58 - 38)+aacSampleTotal);
				    			}
							}
						}
						
			            if (validPacket)
			            {
							CupertinoPacketHolder holder = new CupertinoPacketHolder(packet, 8, audioCodecId, isCodecConfig, pts, pts90);
							holder.setCodecInfo(audioInfo);

				            // A group takes the first member's timecodes and a null packet; it is
				            // handed on once its count reaches audioGroupCount, so with the
				            // default 3 every third frame, and a partly filled group waits for
				            // more audio.
				            if (audioGroup == null)
				            {
				            	audioGroup = new CupertinoPacketHolder(null, 8, audioCodecId, false, pts, pts90);
				            	audioGroup.setCodecInfo(audioInfo);
				            }
				            audioGroup.addHolder(holder);
				            if (audioGroup.getPacketCount() >= audioGroupCount)
				            {
								handleHolder(audioGroup);
								audioGroup = null;
				            }
			            }
					}
					else if (packetType == 18)
					{
						CupertinoPacketHolder holder = new CupertinoPacketHolder(packet, 18, -1, isCodecConfig, pts, pts*90);
						holder.setKey(isKeyFrame);
						handleHolder(holder);
					}
				}
			}
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.lastIndexOf("", -7 - 28)+e.toString());
    		e.printStackTrace();
    	}
    	
    	// Checked even after an exception; more than 10 consecutive drops of either type reset the
    	// stream, so video waits for a key frame and the next key opens a new chunk.
    	if(audioDropCount > 10 || videoDropCount > 10)
    	{
			WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).warn(Base64.lastIndexOf("", -13 - -62)+getStreamPath(stream)+Base64.lastIndexOf("", -52 - -30)+audioDropCount+""+videoDropCount+Base64.lastIndexOf("", 557 / 89));
			audioDropCount = 0;
			videoDropCount = 0;
			resetStream(stream);
    	}
    }

    /**
     * Only codec 7 (H.264 in FLV numbering) is accepted for video.
     */
    public boolean isValidVideoCodec(int codecId)
    {
    	if (codecId == 7)
    		return true;
    	return false;
    }

    /**
     * AAC (10) and MP3 (2) are the accepted audio codecs.
     */
    public boolean isValidAudioCodec(int codecId)
    {
    	if (codecId == 10)
    		return true;
    	else if (codecId == 2)
    		return true;
    	return false;
    }

    /**
     * addToPending asks handleHolder to defer the holder; flushPending asks it to replay every
     * deferred holder now.
     */
    class HandlerHolderResult {
    	boolean addToPending = false;
    	boolean flushPending = false;
    }

    /**
     * The holder is deferred before any flush, so it replays after older pending holders and order
     * is kept. Replayed holders get a pending size of 0, so the size cap cannot fire during
     * replay, and those deferred again form the new pending list.
     */
    public void handleHolder(CupertinoPacketHolder holder)
    {
        try
        {
        	HandlerHolderResult result = handleHolderInternal(holder, false, pendingHolders.size());
			if (result.addToPending == true)
			{
				pendingHolders.add(holder);
			}

			if (result.flushPending == true)
			{
				List<CupertinoPacketHolder> holderList = new ArrayList<CupertinoPacketHolder>();
				for(CupertinoPacketHolder cholder : pendingHolders)
				{
					HandlerHolderResult cresult = handleHolderInternal(cholder, true, 0);
					if (cresult.addToPending == true)
					{
						holderList.add(cholder);
					}
				}
				pendingHolders.clear();
				pendingHolders = holderList;
			}
        }
        catch(Exception e)
        {
    		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.lastIndexOf("", -14 - 17)+e.toString());
    		e.printStackTrace();
        }		
    }

    /**
     * Decides for one holder whether it is written to the current chunk or deferred, and whether
     * the chunk must end; first while codecs are unresolved, then for normal chunking.
     */
    public HandlerHolderResult handleHolderInternal(CupertinoPacketHolder holder, boolean forceFlushPending, int pendingSize)
    {
    	HandlerHolderResult result = new HandlerHolderResult(); 
		long holderTimecode = holder.getTimecode();
		long holderTimecode90 = holder.getTimecode90();
		long holderTimecodeWithOffset = holder.getTimecode();
		int holderType = holder.getType();
		
		// Only video holders with a real packet carry a composition time offset; group holders
		// have none.
		long ptsOffset = 0;
		if (holderType == 9 && holder.getPacket() != null)
			ptsOffset = FLVUtils.getVideoTimecodeOffset(holder.getPacket());
		// With the offset, a frame decoded at 9990 ms with offset 40 compares as 10030, past a
		// boundary at 10000.
		if (chunkBreakOnPTS)
			holderTimecodeWithOffset += ptsOffset;

		long holderEndTimecode = holderTimecode+holder.getDuration();
    	int codecId = holder.getCodec();

    	// Until codecs are resolved, every holder is deferred; the holder that resolves them also
    	// requests a flush, and the replay runs the chunking path.
    	if (codecsResolved == false)
    	{
    		boolean validCodec = false;
    		
    		if (firstTimecode == -1)
    			firstTimecode = holderTimecode;
    		
    		if (videoCodecId != -1 && audioCodecId != -1)
    		{
    			codecsResolved = true;
    			result.addToPending = true;
    			result.flushPending = true;
    			validCodec = true;
    		}
    		else if (pendingSize > maxSaveHolderSize || (holderTimecode - firstTimecode) > waitForCodecTime)
    		{
    			// Resolving without both ids happens after more than maxSaveHolderSize pending
    			// holders, or when a holder is more than waitForCodecTime past the first, e.g.
    			// first at 2000 ms and a holder at 11001 ms gives 9001 > 9000.
    			codecsResolved = true;
    			result.addToPending = true;
    			result.flushPending = true;
    			if (assumeStreamHasVideo)
    			{
    				if (videoCodecId == -1)
    				{
	        			videoCodecId = 7;
	    	    		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(FileChunk.split(9 * 23, ""), FileChunk.split(916 / 198, ""), StringUtils.valueOf(streamPath), FLVUtils.videoCodecToString(videoCodecId)));
    				}
    			}
    			validCodec = true;
    		}
    		else
    		{
    			// keep collecting holders until the codecs are known
    			result.addToPending = true;
    			validCodec = true;
    		}

    		if (validCodec)
    		{
	    		// Codecs outside H.264, AAC and MP3 only produce warnings. MP3 or AAC without
	    		// video, or with a writer not packetizing video, sets audio-only mode 2 or 3,
	    		// which dereferences chunkWriter.
	    		if (codecsResolved)
	    		{
	        		if (videoCodecId != -1 && videoCodecId != 7)
	    	    		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(FileChunk.split(51 - 14, ""), Base64.lastIndexOf("", 122 - 70), StringUtils.valueOf(streamPath), FLVUtils.videoCodecToString(videoCodecId)));
	        		if (videoCodecId == 7)
	        		{
	        			if (audioCodecId != -1)
	        			{
	        				if (audioCodecId != 10 && audioCodecId != 2)
	        					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(FileChunk.split(-11 - 29, ""), Base64.lastIndexOf("", 680 / 164), StringUtils.valueOf(streamPath), FLVUtils.videoCodecToString(videoCodecId)+FileChunk.split(56 - 40, "")+FLVUtils.audioCodecToString(audioCodecId)));
	        			}
		        	}
	
	        		if (audioCodecId != -1)
	        		{
	        			if (audioCodecId != 10 && audioCodecId != 2)
	        				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(FileChunk.split(-18 - 30, ""), FileChunk.split(75 - 18, ""), StringUtils.valueOf(streamPath), FLVUtils.audioCodecToString(audioCodecId)));
	        		}
		        	
		        	if (audioCodecId == 2 && (videoCodecId == -1 || chunkWriter.isPacketizeVideo() == false))
	        		{
	        			streamMode = 2;
						return result;
	        		}
		        	if (audioCodecId == 10 && (videoCodecId == -1 || chunkWriter.isPacketizeVideo() == false))
	        		{
	        			streamMode = 3;
						return result;
	        		}
	    		}
	    		return result;
    		}
    	}

    	boolean chunkEndFlag = false;
		
		// Holders with an unaccepted codec are ignored; in MP3 audio-only mode all video is
		// ignored, and data holders always pass.
		boolean validPacket = false;
		if (holderType == 8)
		{
	    	if (isValidAudioCodec(codecId))
	    		validPacket = true;
		}
		else if (holderType == 9)
		{
	    	if (isValidVideoCodec(codecId))
	    		validPacket = true;
	    	if (streamMode == 2)
	    		validPacket = false;
		}
		else
			validPacket = true;
		
        if (validPacket)
    	{
			// The previous chunk ends at this holder's timecode, then all per-chunk state is
			// cleared; clearing codec infos makes them be sent to the writer again for the new
			// chunk.
			if (endChunkPending)
			{
				endChunk(holderTimecode);

		    	lastAudioEndTime = -1;
		    	lastKeyTimecode = -1;
		    	chunkStartTimecode = -1;
		    	chunkStartTimecode90 = -1;
		    	chunkTimecodeBase = -1;
		    	chunkBoundary = -1;
		    	chunkStarted = false;
		    	audioCodecInfo = null;
		    	audioCodecInfoSent = false;
		    	videoCodecInfo = null;
		    	videoCodecInfoSent = false;
		    	keyFrameCount = 0;
		    	endChunkPending = false;
			}

			// The first valid holder after a reset fixes the chunk's start timecodes.
			if (chunkStartTimecode == -1)
			{
				chunkStartTimecode = holderTimecode;
				chunkStartTimecode90 = holderTimecode90;
			}
			
			if (isValidVideoCodec(videoCodecId) && isValidAudioCodec(audioCodecId))
			{
				// audio and video: after a break key frame, hold it until audio has caught up
				boolean isNextKey = false;
				// Audio and video: after a break key frame, later video is deferred until the
				// chunk ends, so the key opens the next chunk; isNextKey records whether another
				// key arrived meanwhile.
				if (holderType == 9)
				{
					if (chunkStarted)
					{
						result.addToPending = true;
						isNextKey = holder.isKey();
					}
					else if (holder.isKey())
					{
						boolean keyChunkBreak = false;

				    	MediaCodecInfoVideo codecInfoVideo = (MediaCodecInfoVideo)holder.getCodecInfo();
				    	if (codecInfoVideo != null)
				    	{
				    		// A changed video configuration forces a break; the first
				    		// configuration seen is kept for the writer.
				    		if (videoCodecInfo != null && !videoCodecInfo.equals(codecInfoVideo))
					    		keyChunkBreak = true;
				    		if (videoCodecInfo == null)
				    			videoCodecInfo = codecInfoVideo;
				    	}

				    	if (firstKeyPending)
				    	{
		    	    		keyChunkBreak = true;
				    		firstKeyPending = false;
				    	}

				    	keyFrameCount++;
				    	if (chunkTimecodeBase < 0)
				    	{
				    		chunkTimecodeBase = holderTimecodeWithOffset;
				    		// The boundary is the next multiple of chunkDurationTarget above the
				    		// first key, e.g. 23500 with 10000 gives 30000; it stays fixed until
				    		// the chunk ends.
				    		chunkBoundary = ((holderTimecodeWithOffset / chunkDurationTarget)+1)*chunkDurationTarget;
				    	}

				    	// When a break condition holds, the key itself is deferred and
				    	// chunkStarted marks that a break is under way.
				    	if (keyChunkBreak || keyFrameCount > maxChunkKeyCount || holderTimecode < chunkStartTimecode || holderTimecodeWithOffset >= chunkBoundary)
				    	{
							lastKeyTimecode = holderTimecode;
							chunkStarted = true;
							result.addToPending = true;
				    	}
					}
				}
				else if (holderType == 8)
				{
		    		// Audio keeps flowing into the current chunk; its end time is compared with
		    		// the break key's timecode.
		    		if (audioCodecInfo == null)
		    			audioCodecInfo = (MediaCodecInfoAudio)holder.getCodecInfo();
					lastAudioEndTime = holderEndTimecode;
				}

				// The chunk ends once audio covers the break key, another key arrives, or too many
				// holders are pending; an audio holder that triggers this is deferred so it goes
				// into the next chunk.
				if (chunkStarted && (pendingSize > maxSaveHolderSize || (isNextKey || lastAudioEndTime >= lastKeyTimecode)))
				{
					chunkEndFlag = true;
					if (holderType == 8)
	            		result.addToPending = true;
				}
			}
			else if (isValidVideoCodec(videoCodecId))
			{
				// Video only: a break key both ends the chunk and is deferred, so the flush
				// replays it as the first holder of the new chunk.
				if (holder.isKey())
				{
					boolean keyChunkBreak = false;

			    	MediaCodecInfoVideo codecInfoVideo = (MediaCodecInfoVideo)holder.getCodecInfo();
			    	if (codecInfoVideo != null)
			    	{
			    		if (videoCodecInfo != null && !videoCodecInfo.equals(codecInfoVideo))
				    		keyChunkBreak = true;
			    		if (videoCodecInfo == null)
			    			videoCodecInfo = codecInfoVideo;
			    	}

			    	if (firstKeyPending)
			    	{
	    	    		keyChunkBreak = true;
			    		firstKeyPending = false;
			    	}

			    	keyFrameCount++;
			    	if (chunkTimecodeBase < 0)
			    	{
			    		chunkTimecodeBase = holderTimecodeWithOffset;
			    		chunkBoundary = ((holderTimecodeWithOffset / chunkDurationTarget)+1)*chunkDurationTarget;
			    	}

			    	if (keyChunkBreak || keyFrameCount > maxChunkKeyCount || holderTimecode < chunkStartTimecode || holderTimecodeWithOffset >= chunkBoundary)
			    	{
						lastKeyTimecode = holderTimecode;
						chunkStarted = true;

						chunkEndFlag = true;
						result.addToPending = true;
			    	}
				}
			}
			else
			{
				// audio only: break on duration
				boolean keyChunkBreak = false;
		    	// Audio only: the holder is written to the current chunk first, then the end is
		    	// flagged, e.g. start 0 and holder end 10020 ends the chunk; an end before the
		    	// start also ends it.
		    	if (firstKeyPending)
		    	{
		    		keyChunkBreak = true;
		    		firstKeyPending = false;
		    	}

		    	if (keyChunkBreak || pendingSize > maxSaveHolderSize || (holderEndTimecode < chunkStartTimecode || holderEndTimecode-chunkStartTimecode >= chunkDurationTarget))
		    		chunkEndFlag = true;
			}
			
			// Holders not deferred are written; the writer's chunk is opened lazily by the first
			// of them.
			if (!result.addToPending)
			{
				if (startChunkCalled == false)
				{
					startChunk(chunkStartTimecode, chunkStartTimecode90);
					startChunkCalled = true;
				}
					
				if (holder.getType() == 8 && audioCodecInfo == null)
				{
					audioCodecInfo = (MediaCodecInfoAudio)holder.getCodecInfo();
				}
				
				// Each codec info is sent to the writer once per chunk, before the holder that
				// follows.
				if (audioCodecInfo != null && audioCodecInfoSent == false)
				{
					chunkWriter.setCodecInfoAudio(audioCodecInfo);
					audioCodecInfoSent = true;
				}

				if (videoCodecInfo != null && videoCodecInfoSent == false)
				{
					chunkWriter.setCodecInfoVideo(videoCodecInfo);
					videoCodecInfoSent = true;
				}

				boolean validHolder = true;
				// Types the writer does not packetize are skipped after the chunk is opened and
				// codec info sent.
				switch (holder.getType())
				{
					case 8:
						if (!chunkWriter.isPacketizeAudio())
							validHolder = false;
						break;
					case 9:
						if (!chunkWriter.isPacketizeVideo())
							validHolder = false;
						break;
					case 18:
						if (!chunkWriter.isPacketizeData())
							validHolder = false;
						break;
				}
				if (validHolder)
	        		addToChunk(holder);
			}
			
			// Closing is postponed via endChunkPending; if no chunk was opened, only the flush is
			// requested.
			if (chunkEndFlag == true)
			{
				if (startChunkCalled)
				{
					endChunkPending = true;
					startChunkCalled = false;
				}
				result.flushPending = true;
			}
    	}    	

		return result;
    }
    
	/**
	 * Uses the publisher codec ids, falling back to the first ids seen in packets when the
	 * publisher reported none.
	 */
	private final void startChunk(long chunkStartTimecode, long chunkStartTimecode90)
    {
    	int outputAudioCodecId = audioCodecId;
    	if (outputAudioCodecId == -1)
    		outputAudioCodecId = firstAudioCodecId;
    	int outputVideoCodecId = videoCodecId;
    	if (outputVideoCodecId == -1)
    		outputVideoCodecId = firstVideoCodecId;
		chunkWriter.startChunk(streamMode, outputVideoCodecId, outputAudioCodecId, chunkStartTimecode, chunkStartTimecode90);
    }

	private final void endChunk(long lastChunkEndTimecode)
    {
		chunkWriter.endChunk(lastChunkEndTimecode);
    }

	private final void addToChunk(CupertinoPacketHolder holder)
    {
		chunkWriter.addToChunk(holder);
    }

	// GETTERS SETTERS

	public int getAudioGroupCount()
	{
		return audioGroupCount;
	}

	/**
	 * Values of 1 or less send each audio frame on its own, since the count check runs after
	 * adding a holder.
	 */
	public void setAudioGroupCount(int value)
	{
		audioGroupCount = value;
	}

	public int getWaitForCodecTime()
	{
		return waitForCodecTime;
	}

	public void setWaitForCodecTime(int value)
	{
		waitForCodecTime = value;
	}

	public int getChunkDurationTarget()
	{
		return chunkDurationTarget;
	}

	public void setChunkDurationTarget(int value)
	{
		chunkDurationTarget = value;
	}

	public int getChunkDurationTolerance()
	{
		return chunkDurationTolerance;
	}

	public void setChunkDurationTolerance(int value)
	{
		chunkDurationTolerance = value;
	}

	/**
	 * Must be set before codecs resolve, as the chunking path calls the writer without a null
	 * check.
	 */
	public void setChunkWriter(ICupertinoChunkWriter writer)
	{
		chunkWriter = writer;
	}

	public boolean isDebugAACTimecodes()
	{
		return debugAACTimecodes;
	}

	public void setDebugAACTimecodes(boolean value)
	{
		debugAACTimecodes = value;
	}

	public int getMaxSaveHolderSize()
	{
		return maxSaveHolderSize;
	}

	public void setMaxSaveHolderSize(int value)
	{
		maxSaveHolderSize = value;
	}

	public boolean isDebugMP3Timecodes()
	{
		return debugMP3Timecodes;
	}

	public void setDebugMP3Timecodes(boolean value)
	{
		debugMP3Timecodes = value;
	}

	public int getMaxChunkKeyCount()
	{
		return maxChunkKeyCount;
	}

	public void setMaxChunkKeyCount(int value)
	{
		maxChunkKeyCount = value;
	}

	public int getPacketSortTime()
	{
		return packetSortTime;
	}

	/**
	 * Takes effect on the next handlePacket call; after turning sorting off, packets still held by
	 * the sorter are not processed, and the next reset discards them.
	 */
	public void setPacketSortTime(int value)
	{
		packetSortTime = value;
	}

	public boolean isChunkBreakOnPTS()
	{
		return chunkBreakOnPTS;
	}

	public void setChunkBreakOnPTS(boolean value)
	{
		chunkBreakOnPTS = value;
	}

	public boolean isEnableDataEvents()
	{
		return enableDataEvents;
	}

	public void setEnableDataEvents(boolean enableDataEvents)
	{
		this.enableDataEvents = enableDataEvents;
	}

	public boolean isAssumeStreamHasVideo()
	{
		return assumeStreamHasVideo;
	}

	public void setAssumeStreamHasVideo(boolean value)
	{
		assumeStreamHasVideo = value;
	}

}
