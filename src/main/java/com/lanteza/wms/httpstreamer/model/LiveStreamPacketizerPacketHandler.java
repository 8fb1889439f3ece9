/*
 * Turns a live stream's incoming packets (type 9 video, type 8 audio, type 18 data) into
 * timestamped holders and cuts them into chunks through an ILiveStreamPacketizerChunkWriter.
 * handlePacket can first reorder packets through packetSorter. The three-argument handlePacket
 * then learns codecs, builds codec info from config packets, drops packets whose timecode goes
 * backwards and smooths AAC/MP3 presentation times on a 90 kHz clock before calling handleHolder.
 * handleHolderInternal decides chunk boundaries from codec locking, keyframes and durations.
 * Holders it defers are kept in savedHolders and replayed whenever a chunk closes. setChunkWriter
 * must be called before any packet arrives, because codec validation and every chunk operation go
 * through the writer.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.webm.WebMUtils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.live.LiveReceiverPacketSorter;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class LiveStreamPacketizerPacketHandler
{
	/**
	 * Value passed to chunkWriter.startChunk; becomes STREAMMODE_AUDIO once codecs lock with no
	 * video codec or with a writer that does not packetize video.
	 */
	public static final int STREAMMODE_AUDIOVIDEO = 1;
	public static final int STREAMMODE_AUDIO = 2;
	
	protected static final Class<LiveStreamPacketizerPacketHandler> CLASS = LiveStreamPacketizerPacketHandler.class;
    protected static final String CLASSNAME = "";

    /**
     * When true, the next keyframe (or, for audio/data-only chunks, the next holder) forces a
     * chunk break and clears the flag.
     */
    protected boolean didStreamReset = false;
    /**
     * Video packets are dropped until a keyframe arrives; doStreamReset sets this again.
     */
    protected boolean waitForKeyFrame = true;
    /**
     * Last accepted timecodes per packet type, -1 meaning none yet; a smaller timecode than these
     * is dropped.
     */
    protected long lastAudioTimecode = -1;
    protected long lastVideoTimecode = -1;
    protected long lastDataTimecode = -1;
    /**
     * Decoded from the latest AAC config packet and reused for every later AAC frame's sample
     * count and rate.
     */
    protected AACFrame aacFrame = null;
    protected int lastAACSampleRate = -1;
    /**
     * Running AAC position counted in samples, not milliseconds, at lastAACSampleRate.
     */
    protected long lastAACTimecode = -1;
    protected int lastMP3SampleRate = -1;
    /**
     * Running MP3 position in samples at lastMP3SampleRate.
     */
    protected long lastMP3Timecode = -1;
    /**
     * Group holder collecting audio holders while audioGroupCount is above 1.
     */
    protected LiveStreamPacketizerPacketHolder audioGroupPacket = null;
    /**
     * Codec ids stay -1 until the stream reports a publish codec id; they are only looked up
     * before codecIsLocked is set.
     */
    protected int videoCodec = -1;
    protected int audioCodec = -1;
    protected boolean codecIsLocked = false;
    /**
     * Timecode of the first holder seen while unlocked; the codec wait timeout is measured from
     * it.
     */
    protected long codecLockStartTimecode = -1;
    protected int streamMode = STREAMMODE_AUDIOVIDEO;
    /**
     * Holders deferred by handleHolderInternal, replayed in order each time a chunk closes.
     */
    protected List<LiveStreamPacketizerPacketHolder> savedHolders = new ArrayList<LiveStreamPacketizerPacketHolder>();

    protected int audioGroupCount = 0;
    /**
     * Milliseconds of stream timecode to wait for both codecs before locking with whatever is
     * known.
     */
    protected int waitForCodecTime = 9000;
    /**
     * Chunk length in milliseconds; video chunks stop at the next multiple of this above the first
     * keyframe.
     */
    protected int chunkDurationTarget = 10000;
    protected int chunkDurationTolerance = 500;
	/**
	 * When the saved-holder count exceeds this, codec locking and pending chunk ends are forced.
	 */
	protected int maxSaveHolderSize = 500;
    /**
     * A chunk is ended once its keyframe count exceeds this value.
     */
    protected int maxChunkKeyCount = 50;
    /**
     * When true, a video holder's composition offset is added to its timecode before chunk
     * boundaries are checked.
     */
    protected boolean chunkBreakOnPTS = true;
    /**
     * Milliseconds packets are held in packetSorter; zero or less bypasses sorting.
     */
    protected int packetSortTime = 0;

    protected boolean debugAACTimecodes = false;
    protected boolean debugMP3Timecodes = false;
    /**
     * Reusable header buffer and parse state for MP3 smoothing, allocated on the first MP3 audio
     * packet.
     */
    protected byte[] mp3HeaderBuf = null;
    
	protected MP3HeaderData mp3HeaderData = null;
	
    protected boolean enableDataEvents = true;
    /**
     * Codec info for the open chunk and whether it has been given to the writer; cleared when a
     * pending chunk end is sent.
     */
    protected MediaCodecInfoAudio chunkCodecInfoAudio = null;
    protected boolean chunkCodecInfoAudioSent = false;
    protected MediaCodecInfoVideo chunkCodecInfoVideo = null;
    protected boolean chunkCodecInfoVideoSent = false;
    protected long chunkLastAudioTimecode = -1;
    /**
     * Timecode of the keyframe that will start the next chunk; set with chunkHitEndKey.
     */
    protected long chunkHitEndKeyTimecode = -1;
    protected boolean chunkHitEndKey = false;
    protected long chunkStartTimecode = -1;
    /**
     * First keyframe PTS of the chunk and the duration-multiple boundary derived from it.
     */
    protected long chunkStartKeyTimecode = -1;
    protected long chunkStopKeyTimecode = -1;
    protected long chunkKeyCount = 0;
    protected boolean isChunkOpen = false;
    /**
     * Set when a chunk should end; the endChunk call waits until the next holder so it can use
     * that holder's timecode.
     */
    protected boolean sendEndChunk = false;

    protected ILiveStreamPacketizerChunkWriter chunkWriter = null;
    /**
     * Video config packet that arrived while waiting for a keyframe; it is emitted just before the
     * next accepted video packet.
     */
    protected AMFPacket saveVideoCodecConfig = null;

    /**
     * Consecutive backward-timecode counts per track; either exceeding 10 triggers resetStream.
     */
    protected int lastAdjAudioTimecodeBackwardsCount = 0;
    protected int lastAdjVideoTimecodeBackwardsCount = 0;
    /**
     * Allow one backward-timecode warning per track until doStreamReset re-enables it.
     */
    protected boolean lastAdjAudioTimecodeWarning = true;
    protected boolean lastAdjVideoTimecodeWarning = true;
    /**
     * Latest codec info built from config packets or MP3 headers, attached to each new holder of
     * that type.
     */
    protected MediaCodecInfoAudio codecInfoAudio = null; 
    protected MediaCodecInfoVideo codecInfoVideo = null; 

    protected LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();

    /**
     * Outcome of handleHolderInternal: keepHolder defers the holder to savedHolders, closeChunk
     * makes handleHolder replay the saved holders.
     */
    class HandlerHolderResult
    {
    	boolean keepHolder = false;
    	boolean closeChunk = false;
    }
    
	/**
	 * Resets timing state, then logs the stream's context string.
	 */
	public void startStream(IMediaStream stream)
	{
		doStreamReset();
		WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf("", 495 / 134)+getContextStr(stream)+"");
	}
	
	public void resetStream(IMediaStream stream)
	{
		doStreamReset();
	}

	/**
	 * Clears only timing, keyframe-wait and sorter state; codecs, codec lock, chunk state,
	 * lastDataTimecode and AAC/MP3 counters are kept.
	 */
	protected void doStreamReset()
	{
		lastAdjAudioTimecodeBackwardsCount = 0;
    	lastAdjVideoTimecodeBackwardsCount = 0;
    	lastAdjAudioTimecodeWarning = true;
    	lastAdjVideoTimecodeWarning = true;

    	lastAudioTimecode = -1;
    	lastVideoTimecode = -1;
    	
        waitForKeyFrame = true;
		// Replacing the sorter discards any packets it was still holding.
		packetSorter = new LiveReceiverPacketSorter();
	}

    /**
     * Joins application name, application instance name and stream name; needs the whole
     * getStreams/getAppInstance chain to be non-null.
     */
    protected String getContextStr(IMediaStream stream)
    {
    	return stream.getStreams().getAppInstance().getApplication().getName()+""+stream.getStreams().getAppInstance().getName()+""+stream.getName();
    }
    
	/**
	 * Entry point for each packet. With sorting on, every packet goes into packetSorter and
	 * whatever it releases for this time and window is processed in the returned order.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		if (packetSortTime <= 0)
		{
			handlePacketSorted(stream, packet);
		}
		else
		{
			// Wall-clock time, not stream timecode, drives the sorter's release window.
			long now = System.currentTimeMillis();
		
			packetSorter.addPacket(packet, now);

			List<AMFPacket> outList = packetSorter.getPackets(now, packetSortTime);
			if (outList.size() > 0)
			{
				for(AMFPacket outPacket : outList)
				{
					handlePacketSorted(stream, outPacket);
				}
			}
		}
	}
	
	public void handlePacketSorted(IMediaStream stream, AMFPacket packet)
    {
    	handlePacket(stream, packet, false);
    }
    
	/**
	 * Filters and timestamps one packet and passes resulting holders to handleHolder; exceptions
	 * are logged and the backward-timecode check below still runs.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket packet, boolean sorted)
    {
		// The labelled block lets packets with an invalid codec leave at once while still reaching
		// the backward-count check after the try.
		packetBlock:
    	try
    	{
	    	boolean doHandle = false;
	
	    	// Absolute timecode in milliseconds; holder PTS values are this times 90, for example
	    	// 1000 ms becomes 90000.
	    	long timecode = packet.getAbsTimecode();
	    	int type = packet.getType();
	    	int size = packet.getSize();
	        
	    	// discard invalid event sizes
	    	if (size > 0)
	    	{
	    		boolean isCodecConfig = false;
	    		boolean isKey = false;

	    		doHandle = true;
	    		
	    		// Codec discovery from the stream's publish ids runs only until
	    		// handleHolderInternal locks codecs.
	    		if (!codecIsLocked)
	    		{
		    		// look for video codec
		    		if (videoCodec == -1)
		    		{
		    			int streamVideoCodec = stream.getPublishVideoCodecId();
		    			if (streamVideoCodec != -1)
		    			{
		    				videoCodec = streamVideoCodec;
		    				WMSLoggerFactory.getLogger(CLASS).info(Base64.lastIndexOf("", 13 * 53)+getContextStr(stream)+Base64.lastIndexOf("", 19 * 59)+FLVUtils.videoCodecToString(streamVideoCodec)+FileChunk.split(25 * 19, "")+isValidVideoCodec(streamVideoCodec));
		    			}
		    		}
		    		
		    		// look for audio codec
		    		if (audioCodec == -1)
		    		{
		    			int streamAudioCodec = stream.getPublishAudioCodecId();
		    			if (streamAudioCodec != -1)
		    			{
		    				audioCodec = streamAudioCodec;
		    				WMSLoggerFactory.getLogger(CLASS).info(FileChunk.split(51 * 45, "")+getContextStr(stream)+FileChunk.split(21 * 33, "")+FLVUtils.audioCodecToString(streamAudioCodec)+Base64.lastIndexOf("", 303 / 98)+isValidAudioCodec(streamAudioCodec));
		    			}
		    		}
	    		}
		    	
		    	int currentVideoCodec = -1;
		    	int currentAudioCodec = -1; 
		    	
		    	// Video: isCodecConfig and isKey stay false for other types, so data holders carry
		    	// false for both.
		    	if (type == 9)
		    	{
			    	isCodecConfig = FLVUtils.isVideoCodecConfig(packet);
			    	isKey = FLVUtils.isVideoKeyFrame(packet);
	
			    	// The codec id comes from the packet's first byte.
			    	currentVideoCodec =  FLVUtils.getVideoCodec(packet.getFirstByte());

			    	if (!isValidVideoCodec(currentVideoCodec))
	    			{
	    				doHandle = false;
	    				break packetBlock;
	    			}
	    			
			    	if (isCodecConfig)
			    	{
			    		switch (currentVideoCodec)
			    		{
				    		// H.264 config: the AVCC record starts after a 5-byte prefix, so the
				    		// payload must exceed 5 bytes; a 40-byte packet yields 35 config
				    		// bytes. Undecodable records leave codecInfoVideo unchanged.
				    		case 7:
				    		{
				    	    	H264CodecConfigInfo codecConfigInfo = packet.getSize() > 5 ? H264Utils.decodeAVCC(packet.getData(), 5) : null;
	    		    			if (codecConfigInfo != null)
	    		    			{
		    		    	    	byte[] configData = new byte[packet.getSize()-5];
		    		    	    	System.arraycopy(packet.getData(), 5, configData, 0, configData.length);
		    		    			codecInfoVideo = new MediaCodecInfoVideo();
		    		    			codecInfoVideo.setCodecId(7);
		    		    			codecInfoVideo.setVideoLevel(codecConfigInfo.levelIDC);
		    		    			codecInfoVideo.setVideoProfile(codecConfigInfo.profileIDC);
		    			    		codecInfoVideo.setVideoWidth(codecConfigInfo.width);
		    			    		codecInfoVideo.setVideoHeight(codecConfigInfo.height);
		    			    		codecInfoVideo.setDisplayWidth(codecConfigInfo.displayWidth);
		    			    		codecInfoVideo.setDisplayHeight(codecConfigInfo.displayHeight);
		    			    		codecInfoVideo.setFrameRate(codecConfigInfo.frameRate);
		    			    		codecInfoVideo.setCodecConfig(configData);
	    		    			}
				    			break;
				    		}
				    		// Codec 8 config is parsed as a WebM track starting at offset 5.
				    		case 8:
			    			{
		    		    		byte[] dstData = packet.getData();

		    		    		codecInfoVideo = WebMUtils.webmTrackToVideoCodecConfig(dstData, 5, dstData.length-5);
				    			break;
			    			}
				    		default:
				    			break;
			    		}
			    	}
			    	// Non-key video is dropped while waiting; a config packet among them is
			    	// remembered so the decoder still gets it once the keyframe arrives.
			    	if (waitForKeyFrame)
			    	{
			    		if (isKey)
			    			waitForKeyFrame = false;
			    		else
			    		{
			    			doHandle = false;
			    			if (isCodecConfig)
			    				saveVideoCodecConfig = packet;
			    		}
			    	}
		    	}
		    	else if (type == 8)
		    	{
		    		isCodecConfig = FLVUtils.isAudioCodecConfig(packet);

		    		// Audio codec id also comes from the first byte; invalid codecs exit the
		    		// block.
		    		currentAudioCodec = FLVUtils.getAudioCodec(packet.getFirstByte());
	    			if (!isValidAudioCodec(currentAudioCodec))
	    			{
	    				doHandle = false;
	    				break packetBlock;
	    			}
	    			
			    	if (isCodecConfig)
			    	{		    		
			    		switch (currentAudioCodec)
			    		{
			    			// Codec 9 config is parsed as a WebM track from offset 2.
			    			case 9:
			    			{
			    	    		byte[] dstData = packet.getData();
		    		    		codecInfoAudio = WebMUtils.webmTrackToAudioCodecConfig(dstData, 2, dstData.length-2);
			    				break;
			    			}
			    			case 10:
			    			{
			    				// AAC config needs the 2-byte prefix plus at least 2 config bytes;
			    				// a null result also stops AAC timestamp smoothing below.
			    				aacFrame = packet.getSize() >= 4 ? AACUtils.decodeAACCodecConfig(packet.getData(), 2) : null;
			    				
			    				if (aacFrame != null)
			    				{
				    	    		byte[] configData = new byte[packet.getSize()-2];
				    	    		System.arraycopy(packet.getData(), 2, configData, 0, configData.length);
				    				codecInfoAudio = new MediaCodecInfoAudio();
				    				codecInfoAudio.setCodecId(10);
				        			codecInfoAudio.setAudioObjectType(aacFrame.getProfileObjectType());
				        			codecInfoAudio.setAudioSamplesPerFrame(aacFrame.getSampleCount());
				        			codecInfoAudio.setAudioChannels(aacFrame.getChannels());
				        			codecInfoAudio.setAudioSampleFrequency(aacFrame.getSampleRate());
				        			codecInfoAudio.setCodecConfig(configData);
			    				}
			    				break;
			    			}
			    			default:
			    			{
			    				break;
			    			}
			    		}
			    	}

		    		// MP3 carries no config packet, so codec info is built once from the first
		    		// frame header with at least 4 bytes after the 1-byte prefix.
		    		if (currentAudioCodec == 2)
			    	{
			    		if (codecInfoAudio == null && packet.getSize() >= 5)
			    		{
		    	    		byte[] headerBuf = new byte[4];
		    	    		MP3HeaderData headerData = new MP3HeaderData();

		    	    		System.arraycopy(packet.getData(), 1, headerBuf, 0, 4);

		    	    		int header = MP3BufferedDecoder.syncHeader((byte)0, headerBuf, headerData);
		    	    		if (header != 0)
			    	    	{
			    		        MP3BufferedDecoder.decodeHeader(header, 0, headerData);
		    			    	// Only header mode 3 maps to one channel; every other mode,
		    			    	// including unknown values, keeps 2.
		    			    	int channels = 2;
		    			    	switch (headerData.h_mode)
			    		    	{
		    				    	case 0:				// stereo
		    				    		channels = 2;
		    				    		break;
		    				    	case 1:				// joint stereo
		    				    		channels = 2;
		    				    		break;
		    				    	case 2:				// dual mono
		    				    		channels = 2;
		    				    		break;
		    				    	case 3:				// mono
		    				    		channels = 1;
		    				    		break;
			    			    }

		    			    		codecInfoAudio = new MediaCodecInfoAudio();
		    			    		codecInfoAudio.setCodecId(2);
		    			    		codecInfoAudio.setAudioObjectType(MP3Utils.layerToObjectType(headerData.h_layer));
		    			    		codecInfoAudio.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(headerData));
		    			    		codecInfoAudio.setAudioChannels(channels);
		    			    		codecInfoAudio.setAudioSampleFrequency(MP3BufferedDecoder.frequency(headerData));
			    		    }		
			    		}
			    	}
		    	}
		    	else if (type != 18)
		    		doHandle = false;
		    	
		    	if (doHandle)
		    	{
		        	if (type == 9)
		        	{
		        		// A video timecode below the last accepted one is dropped and counted; the
		        		// warning is logged only once until reset.
		        		if (lastVideoTimecode >= 0 && timecode < lastVideoTimecode)
			        	{
		    	    		if (lastAdjVideoTimecodeWarning)
		    	    		{
	    			    		WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.split(164 / 46, "")+getContextStr(stream)+Base64.lastIndexOf("", 533 / 80)+timecode+""+lastVideoTimecode);
	    	    				lastAdjVideoTimecodeWarning = false;
	    	    			}
		    		    	lastAdjVideoTimecodeBackwardsCount++;
		    				doHandle = false;
			        	}
			    		else
			    		{
			    			// An accepted packet clears the consecutive backward count for its
			    			// track.
			    			lastVideoTimecode = timecode;
			    			lastAdjVideoTimecodeBackwardsCount = 0;
			    			
			    			if (doHandle)
			    			{
		    	    			if (saveVideoCodecConfig != null)
		    	    			{
		    	    				// The held config packet reuses the current packet's timecode
		    	    				// so it sorts just before it.
		    	    				LiveStreamPacketizerPacketHolder chunkPacket = new LiveStreamPacketizerPacketHolder(saveVideoCodecConfig, 9, currentVideoCodec, true, timecode, timecode*90L);
		    	    				saveVideoCodecConfig = null;
		    	    				handleHolder(chunkPacket);
		    	    			}
	
			    				LiveStreamPacketizerPacketHolder chunkPacket = new LiveStreamPacketizerPacketHolder(packet, 9, currentVideoCodec, isCodecConfig, timecode, timecode*90L);
			    				chunkPacket.setKey(isKey);
			    				chunkPacket.setCodecInfo(codecInfoVideo);
			    				
			    				handleHolder(chunkPacket);
			    			}
			    		}
			    	}
		        	else if (type == 8)
		        	{
			    		// Same backward-timecode rule as video, tracked separately for audio.
			    		if (lastAudioTimecode >= 0 && timecode < lastAudioTimecode)
			        	{
		    	    		if (lastAdjAudioTimecodeWarning)
		    	    		{
	    			    		WMSLoggerFactory.getLogger(CLASS).warn(Base64.lastIndexOf("", -74 + 75)+getContextStr(stream)+Base64.lastIndexOf("", 19 - 5)+timecode+""+lastAudioTimecode);
	    	    				lastAdjAudioTimecodeWarning = false;
	    	    			}
		    		    	lastAdjAudioTimecodeBackwardsCount++;
		    				doHandle = false;
			        	}
		    			else
		    			{
		        			// Default PTS; MP3 and AAC frames may replace it with a
		        			// sample-accurate value.
		        			long audioTimecodePTS90k = timecode *90L;
		        			lastAudioTimecode = timecode;
			    			lastAdjAudioTimecodeBackwardsCount = 0;

			    			// MP3 smoothing: at 44100 Hz and 1000 ms the counter starts at 44100.
			    			// The next 1152-sample frame gives 45252 samples, round(1026.12) =
			    			// 1026 ms; if the packet timecode is within 1 ms of that, PTS becomes
			    			// round(90000*45252/44100) = 92351 instead of 92340.
			    			if (size >= 5 && currentAudioCodec == 2)
	    		    		{
	    	    	    		if (mp3HeaderBuf == null)
	    	    	    		{
	    	    	    			mp3HeaderBuf = new byte[4];
	    	    	    			mp3HeaderData = new MP3HeaderData();
	    	    	    		}
		    		    		    
		    	    	    	System.arraycopy(packet.getData(), 1, mp3HeaderBuf, 0, 4);
		
		    	    	    	int header = MP3BufferedDecoder.syncHeader((byte)0, mp3HeaderBuf, mp3HeaderData);
		    		    		if (header != 0)
			    		    	{
			    			        MP3BufferedDecoder.decodeHeader(header, 0, mp3HeaderData);
		    				    	
		    				    	int sampleCount = MP3BufferedDecoder.samples_per_frame(mp3HeaderData);
		    				    	int sampleRate = MP3BufferedDecoder.frequency(mp3HeaderData);
		    	    	    		// First frame or a sample-rate change restarts the counter
		    	    	    		// from the packet timecode.
		    	    	    		if (lastMP3SampleRate == -1 || lastMP3SampleRate != sampleRate)
		    	    	    		{
		    	    	    			lastMP3SampleRate = sampleRate;
		    	    	    			lastMP3Timecode = (long)Math.round((timecode * lastMP3SampleRate)/1000.0);
		    	    	    		}
		    	    	    		else
		    	    	    		{
		    	    	        		long adjMP3Timecode = lastMP3Timecode + sampleCount;
		    	    	        		long actMP3TimecodeMS = Math.round((1000.0 * adjMP3Timecode) / lastMP3SampleRate);
		    	    	        		int mp3TimecodeVariance = (int)Math.abs(actMP3TimecodeMS-timecode);
		    	    	        		
		    	    	    			if (debugMP3Timecodes)
		    	    	    				System.out.println(FileChunk.split(-64 - -4, "")+mp3TimecodeVariance+FileChunk.split(259 / 50, "")+actMP3TimecodeMS+""+timecode+""+lastMP3SampleRate);
		    	    	    				
		    	    	    			// A drift over 1 ms resyncs the counter to the timecode
		    	    	    			// and keeps the plain timecode*90 PTS.
		    	    	    			if (mp3TimecodeVariance <= 1)
		    	    	        		{
		    	    	                	audioTimecodePTS90k = Math.round(90000.0 * (adjMP3Timecode) / lastMP3SampleRate); 
		    	    	                	lastMP3Timecode = adjMP3Timecode;
		    	    	        		}
		    	    	    			else
		    	    	    			{
		    	    	    				// correct the timecode
		    	    	    				lastMP3Timecode = (long)Math.round((timecode * lastMP3SampleRate)/1000.0);
		    	    	    				
		    	    	    				if (debugMP3Timecodes)
		    	    	        					System.out.println(FileChunk.split(118 + 85, "")+lastMP3Timecode);
		    	    	    			}
		    	    	    		}
		    	    			}
		    	    		}
		    				else if (!isCodecConfig && currentAudioCodec == 10 && aacFrame != null)
				    		{
		    	    			if (lastAACSampleRate == -1 || lastAACSampleRate != aacFrame.getSampleRate())
		    	    			{
		    	    				lastAACSampleRate = aacFrame.getSampleRate();
		    	    				lastAACTimecode = (long)Math.round((timecode * lastAACSampleRate)/1000.0);
		    	    			}
		    	    			else
		    	    			{
		    	    	    		long adjAACTimecode = lastAACTimecode + aacFrame.getSampleCount();
		    	    	    		long actAACTimecodeMS = Math.round((1000.0 * adjAACTimecode) / lastAACSampleRate);
		    	    				
		    	    	    		int aacTimecodeVariance = (int)Math.abs(actAACTimecodeMS-timecode);
		    	    	    			
		    	    				if (debugAACTimecodes)
		    	    					System.out.println(FileChunk.split(-24 - -29, "")+aacTimecodeVariance+Base64.lastIndexOf("", 280 / 48)+actAACTimecodeMS+""+timecode+""+lastAACSampleRate);
		    	    					
		    	    				if (aacTimecodeVariance <= 1)
		    	    				{
		    	    					audioTimecodePTS90k = Math.round(90000.0 * (adjAACTimecode) / lastAACSampleRate); 
		    	    					lastAACTimecode = adjAACTimecode;
		    	    				}
		    	    				else
		    	    				{
		    	    					// correct the timecode
		    	    					lastAACTimecode = (long)Math.round((timecode * lastAACSampleRate)/1000.0);
		    	    					
		    	    					if (debugAACTimecodes)
		    	    						System.out.println(FileChunk.split(34 + 86, "")+lastAACTimecode);
		    	    				}
		    	    			}
				    		}
		    				
			    			if (doHandle)
			    			{
			    				LiveStreamPacketizerPacketHolder chunkPacket = new LiveStreamPacketizerPacketHolder(packet, 8, currentAudioCodec, isCodecConfig, timecode, audioTimecodePTS90k);
			    				chunkPacket.setCodecInfo(codecInfoAudio);
			    				
			    				// With grouping, the group takes the first member's timecode and
			    				// PTS and is handed on only when it holds audioGroupCount packets;
			    				// a partial group stays pending.
			    				if (audioGroupCount > 1)
			    				{
			    					if (audioGroupPacket == null)
			    					{
			    						audioGroupPacket = new LiveStreamPacketizerPacketHolder(null, 8, currentAudioCodec, false, timecode, audioTimecodePTS90k);
			    						audioGroupPacket.setCodecInfo(codecInfoAudio);
			    					}
			    					audioGroupPacket.addHolder(chunkPacket);
			    			    	
			    					if (audioGroupPacket.getPacketCount() >= audioGroupCount)
				    				{
			    				    	handleHolder(audioGroupPacket);
			    			    		audioGroupPacket = null;
			    					}
				    			}
			    				else
			    		    		handleHolder(chunkPacket);
			    			}
		    			}
		        	}
		        	else if (type == 18)
		        	{
		        		// data packets pass only when their timecode does not go backwards
		        		if (lastDataTimecode < 0 || timecode >= lastDataTimecode)
		        		{
			    			// Data packets use a separate last timecode, and doStreamReset does
			    			// not clear it.
			    			lastDataTimecode = timecode;
	
		    				if (doHandle)
		    				{
		    					// Data holders carry codec -1 and no codec info.
		    					LiveStreamPacketizerPacketHolder chunkPacket = new LiveStreamPacketizerPacketHolder(packet, 18, -1, isCodecConfig, timecode, timecode*90L);
		    					chunkPacket.setKey(isKey);
		    					handleHolder(chunkPacket);
		    				}
		    			}
		        	}
		    	}
	    	}
    	}
    	catch (Exception e)
    	{
 	    	// Any failure drops only this packet; the stream state stays as it was at the point of
 	    	// failure.
 	    	WMSLoggerFactory.getLogger(CLASS).error(Base64.lastIndexOf("", 400 / 119)+e.toString());
    	    e.printStackTrace();    		
    	}
    	
    	// Runs after every packet: more than 10 consecutive backward packets on either track
    	// clears both counts and resets the stream, which also makes video wait for a keyframe
    	// again.
    	if (lastAdjAudioTimecodeBackwardsCount > 10 || lastAdjVideoTimecodeBackwardsCount > 10)
    	{
   	    	WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.split(519 / 92, "")+getContextStr(stream)+Base64.lastIndexOf("", 1027 / 153)+lastAdjAudioTimecodeBackwardsCount+""+lastAdjVideoTimecodeBackwardsCount+FileChunk.split(111 + 8, ""));
    		lastAdjAudioTimecodeBackwardsCount = 0;
        	lastAdjVideoTimecodeBackwardsCount = 0;
    		resetStream(stream);
    	}
    }

	/**
	 * Passes the current saved count so handleHolderInternal can force decisions when too many
	 * holders are pending. A kept holder is appended before any replay, so it is replayed too.
	 */
	public void handleHolder(LiveStreamPacketizerPacketHolder holder)
    {
    	try
		{
    		HandlerHolderResult result = handleHolderInternal(holder, false, savedHolders.size());
			if (result.keepHolder)
			{
				savedHolders.add(holder);				
			}
			if (result.closeChunk)
			{
				List<LiveStreamPacketizerPacketHolder> holdList = new ArrayList<LiveStreamPacketizerPacketHolder>(); 
				// Replay passes doingSaved as true and a saved size of 0, so the size limits
				// cannot trigger during replay; holders kept again stay saved in their original
				// order.
				for(LiveStreamPacketizerPacketHolder savedHolder : savedHolders)
				{
					result = handleHolderInternal(savedHolder, true, 0);
					if (result.keepHolder)
						holdList.add(savedHolder);
				}
				savedHolders.clear();
				// savedHolders is replaced only after the loop, and handleHolderInternal never
				// touches the list, so iteration is not disturbed.
				savedHolders = holdList;
			}
		}
    	catch (Exception e)
    	{
 	    	WMSLoggerFactory.getLogger(CLASS).error(Base64.lastIndexOf("", 102 + 49)+e.toString());
    	    e.printStackTrace();    		
    	}
    }

    /**
     * Decides for one holder whether it joins the open chunk, is deferred, or is discarded, and
     * whether the chunk ends; writer calls happen here in stream order.
     */
    public HandlerHolderResult handleHolderInternal(LiveStreamPacketizerPacketHolder holder, boolean doingSaved, int savedHolderSize)
    {
    	HandlerHolderResult result = new HandlerHolderResult();

    	long packetTimecode = holder.getTimecode();
    	// Video boundary checks can use presentation time; with a 40 ms composition offset a frame
    	// at 10000 is checked as 10040.
    	long packetTimecodePTS = holder.getTimecode();
		int type = holder.getType();
		if (type == 9 && holder.getPacket() != null)
    	{
			long ctsOffset = FLVUtils.getVideoTimecodeOffset(holder.getPacket());
			if (chunkBreakOnPTS)
				packetTimecodePTS += ctsOffset;
    	}
    	// End of the holder's span, used for audio tracking and audio/data-only chunk length.
    	long packetEndTimecode = packetTimecode + holder.getDuration();
    	int codec = holder.getCodec();
    	
    	// Until codecs lock, every holder is deferred and the method returns here. Lock happens
    	// when both codecs are known, the saved count exceeds maxSaveHolderSize, or the timecode
    	// passes codecLockStartTimecode plus waitForCodecTime (first holder at 5000 locks after
    	// 14000).
    	if (!codecIsLocked)
		{
			boolean codecLocked = false;
			if (codecLockStartTimecode == -1)
				codecLockStartTimecode = packetTimecode;
			
			if (videoCodec != -1 && audioCodec != -1)
			{
				// both codecs have been found
				result.keepHolder = true;
				result.closeChunk = true;
				codecLocked = true;
				codecIsLocked = true;
			}
			else if (savedHolderSize > maxSaveHolderSize || packetTimecode-codecLockStartTimecode > waitForCodecTime)
			{
				// there was no evidence of one of the codecs so timeout
				result.keepHolder = true;
				result.closeChunk = true;
				codecLocked = true;
				codecIsLocked = true;
			}
			else
			{
				// wait for all codecs
				result.keepHolder = true;
				codecLocked = true;
			}
			
			if (codecLocked)
			{
				// Chooses audio mode for the rest of the stream; this is the one place streamMode
				// changes.
				if (codecIsLocked && (videoCodec == -1 || !chunkWriter.isPacketizeVideo()))
					streamMode = STREAMMODE_AUDIO;
				
				return result;
			}
		}
		
		// Audio and video with codecs the writer rejects, and video in audio mode, return an empty
		// result: not kept and not added, so they drop out of the saved list on replay.
		if (!(	(type == 8 && isValidAudioCodec(codec))
				|| (type != 8 && type != 9)
				|| (type == 9 && isValidVideoCodec(codec) && streamMode != STREAMMODE_AUDIO) ))
		{
			return result;
		}	
		
		// A pending end is sent with this holder's timecode, then all per-chunk state is cleared
		// for the new chunk.
		if (sendEndChunk)
		{
			endChunk(packetTimecode);

	    	chunkLastAudioTimecode = -1;
	    	chunkHitEndKeyTimecode = -1;
			chunkStartTimecode = -1;
	    	chunkStartKeyTimecode = -1;
	    	chunkStopKeyTimecode = -1;
	    	chunkHitEndKey = false;
	       	chunkCodecInfoAudio = null;
	    	chunkCodecInfoAudioSent = false;
	    	chunkCodecInfoVideo = null;
	    	chunkCodecInfoVideoSent = false;
	    	chunkKeyCount = 0;
	    	
	    	sendEndChunk = false;
		}
		
		if (chunkStartTimecode == -1)
			chunkStartTimecode = packetTimecode;

		boolean doEndChunk = false;
		
		// Audio/video chunks: a keyframe past the boundary marks the end, and the chunk closes
		// once audio has caught up to that keyframe's time.
		if (isValidVideoCodec(videoCodec) && isValidAudioCodec(audioCodec))
		{
			// audio/video chunks
			boolean stopKeyFrame = false;

			if (type == 9)
			{
				// After the end keyframe every video holder is deferred to the next chunk; another
				// keyframe forces the end.
				if (chunkHitEndKey)
				{
					result.keepHolder = true;
					stopKeyFrame = holder.isKey();
				}
				else if (holder.isKey())
				{
					// check for codec info change on keyframe boundaries
					boolean stopOnKey = false;
					MediaCodecInfoVideo vInfo = (MediaCodecInfoVideo)holder.getCodecInfo();
					if (vInfo != null)
					{
						// A codec info different from the chunk's ends the chunk at this keyframe;
						// equality depends on MediaCodecInfoVideo.equals.
						if (chunkCodecInfoVideo != null && !chunkCodecInfoVideo.equals(vInfo))
							stopOnKey = true;
						if (chunkCodecInfoVideo == null)
							chunkCodecInfoVideo = vInfo;
					}
					
					if (didStreamReset)
					{
						stopOnKey = true;
						didStreamReset = false;
					}
					
					chunkKeyCount++;

					if (chunkStartKeyTimecode < 0)
					{
						chunkStartKeyTimecode = packetTimecodePTS;
						// Next multiple of the target above the first keyframe PTS: 23450 with a
						// target of 10000 gives 30000.
						chunkStopKeyTimecode = ((packetTimecodePTS/chunkDurationTarget)+1)*chunkDurationTarget;
					}
					
					// check for keyframe timecode or key count limits
					if (stopOnKey || chunkKeyCount > maxChunkKeyCount || packetTimecode < chunkStartTimecode || packetTimecodePTS >= chunkStopKeyTimecode)
					{
						chunkHitEndKeyTimecode = packetTimecode;
						chunkHitEndKey = true;
						result.keepHolder = true;
					}
				}
			}
			else if (type == 8)
			{
				if (chunkCodecInfoAudio == null)
				{
					// save audio codec info
					chunkCodecInfoAudio = (MediaCodecInfoAudio)holder.getCodecInfo();
				}
				// Tracks the end time of the latest audio holder so the chunk waits for audio to
				// reach the end keyframe.
				chunkLastAudioTimecode = packetEndTimecode;
			}

			// decide whether the chunk ends here
			if (chunkHitEndKey && (savedHolderSize > maxSaveHolderSize || stopKeyFrame || chunkLastAudioTimecode >= chunkHitEndKeyTimecode))
			{
				doEndChunk = true;
				if (type == 8)
					result.keepHolder = true;
			}
		}
		else if (isValidVideoCodec(videoCodec))
		{
			// video only chunks
			if (holder.isKey())
			{
				boolean stopOnKey = false;
				// check for codec info change on keyframe boundaries
				MediaCodecInfoVideo vInfo = (MediaCodecInfoVideo)holder.getCodecInfo();
				if (vInfo != null)
				{
					if (chunkCodecInfoVideo != null && !chunkCodecInfoVideo.equals(vInfo))
						stopOnKey = true;
					if (chunkCodecInfoVideo == null)
						chunkCodecInfoVideo = vInfo;
				}

				if (didStreamReset)
				{
					stopOnKey = true;
					didStreamReset = false;
				}
				
				chunkKeyCount++;

				if (chunkStartKeyTimecode < 0)
				{
					chunkStartKeyTimecode = packetTimecodePTS;
					chunkStopKeyTimecode = ((packetTimecodePTS/chunkDurationTarget)+1)*chunkDurationTarget;
				}
				
				// check for keyframe timecode or key count limits
				if (stopOnKey || chunkKeyCount > maxChunkKeyCount || packetTimecode < chunkStartTimecode || packetTimecodePTS >= chunkStopKeyTimecode)
				{
					chunkHitEndKeyTimecode = packetTimecode;
					chunkHitEndKey = true;
					doEndChunk = true;
					result.keepHolder = true;
				}
			}
		}
		else
		{
			// audio only chunks or data only chunks
			boolean stopOnKey = false;
			if (didStreamReset)
			{
				stopOnKey = true;
				didStreamReset = false;
			}
			
			if (stopOnKey || savedHolderSize > maxSaveHolderSize || packetEndTimecode < chunkStartTimecode || (packetEndTimecode-chunkStartTimecode) >= chunkDurationTarget)
				doEndChunk = true;
		}

		// Holders not deferred go into the chunk, opening it with chunkStartTimecode if needed.
		if (!result.keepHolder)
		{
			boolean doAddToChunk = true;
			
			if (!isChunkOpen)
			{
				startChunk(chunkStartTimecode);
				isChunkOpen = true;
			}
			
			// save audio codec info
			if (holder.getType() == 8 && chunkCodecInfoAudio == null)
				chunkCodecInfoAudio = (MediaCodecInfoAudio)holder.getCodecInfo();
			
			// Codec info is given to the writer at most once per chunk, before any packets added
			// after it is known.
			if (chunkCodecInfoAudio != null && !chunkCodecInfoAudioSent)
			{
				chunkWriter.setCodecInfoAudio(chunkCodecInfoAudio);
				chunkCodecInfoAudioSent = true;
			}
			if (chunkCodecInfoVideo != null && !chunkCodecInfoVideoSent)
			{
				chunkWriter.setCodecInfoVideo(chunkCodecInfoVideo);
				chunkCodecInfoVideoSent = true;
			}
			
			// The writer may refuse a type; such holders are dropped rather than deferred.
			switch (holder.getType())
			{
				case 8:
					{
						if (!chunkWriter.isPacketizeAudio())
							doAddToChunk = false;
					}
					break;
				case 9:
					{
						if (!chunkWriter.isPacketizeVideo())
							doAddToChunk = false;
					}
					break;
				case 18:
					{
						if (!chunkWriter.isPacketizeData())
							doAddToChunk = false;
					}
					break;
				default:
					break;
			}

			if (doAddToChunk)
				addToChunk(holder);
		}
		
		// Only marks the end; endChunk runs with the next holder's timecode, and closeChunk makes
		// handleHolder replay deferred holders into the new chunk.
		if (doEndChunk)
		{
			if (isChunkOpen)
			{
				// the chunk is closed when the next holder arrives
				sendEndChunk = true;
				isChunkOpen = false;
			}
			
			result.closeChunk = true;
		}
		
		return result;
    }

	/**
	 * These delegates are the only places the writer's chunk methods are called, so subclasses can
	 * intercept chunk output here.
	 */
	protected void startChunk(long timecode)
	{
		chunkWriter.startChunk(streamMode, videoCodec, audioCodec, timecode);
	}

	protected void endChunk(long timecode)
	{
		chunkWriter.endChunk(timecode);
	}

	protected void addToChunk(LiveStreamPacketizerPacketHolder packetHolder)
	{
		chunkWriter.addToChunk(packetHolder);
	}
	
	public int getAudioGroupCount()
	{
		return audioGroupCount;
	}

	/**
	 * Values of 0 or 1 disable audio grouping; changing it mid-stream leaves any partial group
	 * pending.
	 */
	public void setAudioGroupCount(int audioGroupCount)
	{
		this.audioGroupCount = audioGroupCount;
	}
	
	public int getWaitForCodecTime()
	{
		return waitForCodecTime;
	}

	/**
	 * Compared against stream timecode differences in milliseconds.
	 */
	public void setWaitForCodecTime(int waitForCodecTime)
	{
		this.waitForCodecTime = waitForCodecTime;
	}

	public int getChunkDurationTarget()
	{
		return chunkDurationTarget;
	}

	/**
	 * A zero target makes the keyframe stop computation divide by zero; handleHolder catches and
	 * logs the exception.
	 */
	public void setChunkDurationTarget(int chunkDurationTarget)
	{
		this.chunkDurationTarget = chunkDurationTarget;
	}

	public int getChunkDurationTolerance()
	{
		return chunkDurationTolerance;
	}

	public void setChunkDurationTolerance(int chunkDurationTolerance)
	{
		this.chunkDurationTolerance = chunkDurationTolerance;
	}

	/**
	 * Required before packets flow; many code paths call the writer without a null check.
	 */
	public void setChunkWriter(ILiveStreamPacketizerChunkWriter chunkWriter)
	{
		this.chunkWriter = chunkWriter;
	}

	public boolean isDebugAACTimecodes()
	{
		return debugAACTimecodes;
	}

	public void setDebugAACTimecodes(boolean debugAACTimecodes)
	{
		this.debugAACTimecodes = debugAACTimecodes;
	}
	
	public int getMaxSaveHolderSize()
	{
		return maxSaveHolderSize;
	}

	public void setMaxSaveHolderSize(int maxSaveHolderSize)
	{
		this.maxSaveHolderSize = maxSaveHolderSize;
	}

	public boolean isDebugMP3Timecodes()
	{
		return debugMP3Timecodes;
	}

	public void setDebugMP3Timecodes(boolean debugMP3Timecodes)
	{
		this.debugMP3Timecodes = debugMP3Timecodes;
	}
	
	public int getMaxChunkKeyCount()
	{
		return maxChunkKeyCount;
	}

	public void setMaxChunkKeyCount(int maxChunkKeyCount)
	{
		this.maxChunkKeyCount = maxChunkKeyCount;
	}

	public int getPacketSortTime()
	{
		return packetSortTime;
	}

	public void setPacketSortTime(int packetSortTime)
	{
		this.packetSortTime = packetSortTime;
	}
	
	public boolean isChunkBreakOnPTS()
	{
		return chunkBreakOnPTS;
	}

	/**
	 * Affects only video holders with a packet; grouped audio and data use plain timecodes.
	 */
	public void setChunkBreakOnPTS(boolean chunkBreakOnPTS)
	{
		this.chunkBreakOnPTS = chunkBreakOnPTS;
	}

	public boolean isEnableDataEvents()
	{
		return enableDataEvents;
	}

	public void setEnableDataEvents(boolean enableDataEvents)
	{
		this.enableDataEvents = enableDataEvents;
	}

    /**
     * Codec validity is decided entirely by the writer.
     */
    protected boolean isValidAudioCodec(int codecId)
	{
		return chunkWriter.isValidAudioCodec(codecId);
	}

	protected boolean isValidVideoCodec(int codecId)
	{
		return chunkWriter.isValidVideoCodec(codecId);
	}
}
