/*
 * Live media stream that hands buffering, timecode bookkeeping, codec config caching and
 * packetizer lookup to a LiveReceiver it owns. init() binds the receiver to this stream, sets
 * latency and packet-rate limits from the stream properties (defaults 8000 and 200), and makes the
 * receiver the metadata provider. The add*Data and get*Missing methods copy the per-type timecode
 * and size fields under the inherited lock, then call the receiver outside it. The publishing
 * hooks do nothing, and most other methods forward directly to the receiver.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.List;

public class MediaStreamLive extends MediaStream implements IMediaStreamTimecodeControl
{
    /**
     * Created with the stream but not bound to it until init() runs.
     */
    protected LiveReceiver liveReceiver = new LiveReceiver();
    
    public void init(MediaStreamMap streams, int streamid, WMSProperties properties)
    {
    	super.init(streams, streamid, properties);
    	
    	// Binds the receiver to this stream before its limits and source are set.
    	liveReceiver.init(this);
    	
    	// Maximum live latency taken from the stream properties, or 8000 when the property is
    	// absent.
    	int liveLatency = getProperties().getPropertyInt(FileChunk.split(61+78, ""), 8000);
    	// Passed as-is, so a configured value of zero or below reaches the receiver unchanged.
    	liveReceiver.setMaximumLiveLatency(liveLatency);
    	
    	// Packet-rate limit from the stream properties, or 200 when the property is absent.
    	int maximumPacketsPerSecond = getProperties().getPropertyInt(Base64.lastIndexOf("", 61-(-25)), 200);
    	liveReceiver.setMaximumPacketsPerSecond(maximumPacketsPerSecond);

    	// The receiver is given the stream id as its source value.
    	liveReceiver.setSrc(streamid);
    	// Metadata queries on this stream are answered by the receiver.
    	setMetaDataProvider(liveReceiver);
    }

    public void startPublishing() {}
    
    public void stopPublishing() {}
    
    /**
     * Copies videoSize under lock and lets the receiver compute the missing count from it. The
     * lock is not held during the receiver call.
     */
    public int getVideoMissing()
    {
    	int videoMissing = 0;
    	synchronized(lock)
    	{
    		videoMissing = videoSize;
    	}
    	return liveReceiver.getVideoMissing(videoMissing);
    }
    
    /**
     * Same snapshot pattern as getVideoMissing, using dataSize.
     */
    public int getDataMissing()
    {
    	int dataMissing = 0;
    	synchronized(lock)
    	{
    		dataMissing = dataSize;
    	}
    	return liveReceiver.getDataMissing(dataMissing);
    }
    
    /**
     * Same snapshot pattern as getVideoMissing, using audioSize.
     */
    public int getAudioMissing()
    {
    	int audioMissing = 0;
    	synchronized(lock)
    	{
    		audioMissing = audioSize;
    	}
    	return liveReceiver.getAudioMissing(audioMissing);
    }

    /**
     * Reads the timecode and size together in one locked block, so the receiver gets a matching
     * pair even if another thread is updating them.
     */
    public void addVideoData(byte[] buf, int offset, int size)
    {
    	long videoTC = 0;
    	int videoSize = 0;
    	synchronized(lock)
    	{
    		videoTC = this.videoTC;
    		videoSize = this.videoSize;
    	}
        liveReceiver.addVideoData(buf, offset, size, videoSize, videoTC);
    }
    
    /**
     * Same paired snapshot as addVideoData, for data packets.
     */
    public void addDataData(byte[] buf, int offset, int size)
    {
    	long dataTC = 0;
    	int dataSize = 0;
    	synchronized(lock)
    	{
    		dataTC = this.dataTC;
    		dataSize = this.dataSize;
    	}       
    	liveReceiver.addDataData(buf, offset, size, dataSize, dataTC);
    }

    /**
     * Same paired snapshot as addVideoData, for audio packets.
     */
    public void addAudioData(byte[] buf, int offset, int size)
    {
    	long audioTC = 0;
    	int audioSize = 0;
    	synchronized(lock)
    	{
    		audioTC = this.audioTC;
    		audioSize = this.audioSize;
    	}        
        liveReceiver.addAudioData(buf, offset, size, audioSize, audioTC);
    }
    
    public long getMaxTimecode()
    {
    	return liveReceiver.getMaxTimecode();
    }
    
    public int getPacketCount()
    {
    	return liveReceiver.getPacketCount();
    }
    
    public AMFPacket getLastPacket()
    {
    	return liveReceiver.getLastPacket();
    }

    public AMFPacket getLastKeyFrame()
    {
    	return liveReceiver.getLastKeyFrame();
    }
    
    public List<AMFPacket> getPlayPackets()
    {
    	return liveReceiver.getPlayPackets();
    }
    
    public void trim()
    {
    	liveReceiver.trim();
    }
    
    public void publish() {}
    
    /**
     * The receiver is shut down before the superclass, so it stops before the base stream releases
     * its own state.
     */
    public void shutdown()
    {
    	liveReceiver.shutdown();
    	super.shutdown();
    }

    /**
     * Same order as shutdown: receiver first, then the superclass.
     */
    public void close()
    {
    	liveReceiver.close();
    	super.close();
    }

    /**
     * Only the receiver's timecodes are reset; no superclass state is touched here.
     */
    public void resetTimecodes()
    {
    	liveReceiver.resetTimecodes();
    }

    /**
     * Receiver values are refreshed only for a stream that is not a play stream. The RTP session
     * is refreshed only when both the RTP stream and its session exist.
     */
    public void updateLoggingValues()
    {
    	super.updateLoggingValues();
    	
    	if (!isPlay())
    	{
    		liveReceiver.updateLoggingValues();
    	}

    	RTPStream rtpStream = getRTPStream();
    	if (rtpStream != null)
    	{
    		RTPSession rtpSession = rtpStream.getSession();
    		if (rtpSession != null)
    		{
    			rtpSession.updateLoggingValues();
    		}
    	}
    	
    }

	public long getTimecodeOffset()
	{
		return liveReceiver.getTimecodeOffset();
	}

	public long getLastReceivedAudioTC()
	{
		return liveReceiver.getLastReceivedAudioTC();
	}

	public long getLastReceivedVideoTC()
	{
		return liveReceiver.getLastReceivedVideoTC();
	}

	public long getLastReceivedDataTC()
	{
		return liveReceiver.getLastReceivedDataTC();
	}
	
	public long getLastSentAudioTC()
	{
		return liveReceiver.getLastSentAudioTC();
	}
	
	public long getLastSentVideoTC()
	{
		return liveReceiver.getLastSentVideoTC();
	}
	
	public long getLastSentDataTC()
	{
		return liveReceiver.getLastSentDataTC();
	}
	
	public long getLastFlushAudioTC()
	{
		return liveReceiver.getLastFlushAudioTC();
	}

	public long getLastFlushVideoTC()
	{
		return liveReceiver.getLastFlushVideoTC();
	}

	public long getLastFlushDataTC()
	{
		return liveReceiver.getLastFlushDataTC();
	}
	
	public long getLastFlushTimecode()
	{
		return liveReceiver.getLastFlushTimecode();
	}

	public long getLastFlushRTTimecode()
	{
		return liveReceiver.getLastFlushRTTimecode();
	}

	public long getLastFlushTime()
	{
		return liveReceiver.getLastFlushTime();
	}

	public long getLastPacketTC()
	{
		return liveReceiver.getLastPacketTC();
	}

	public long getFirstPacketTC()
	{
		return liveReceiver.getFirstPacketTC();
	}

	/**
	 * Returns the receiver's cached audio config for the given timecode. The transcoder runner
	 * uses it and treats null as none available yet.
	 */
	public AMFPacket getAudioCodecConfigPacket(long timecode) {
		return liveReceiver.getAudioCodecConfigPacket(timecode);
	}

	/**
	 * Video counterpart of getAudioCodecConfigPacket, with the same null meaning.
	 */
	public AMFPacket getVideoCodecConfigPacket(long timecode) {
		return liveReceiver.getVideoCodecConfigPacket(timecode);
	}

	public void addAudioCodecConfigPacket(long timecode, AMFPacket audioPacket) {
		liveReceiver.addAudioCodecConfigPacket(timecode, audioPacket);
	}

	public void addVideoCodecConfigPacket(long timecode, AMFPacket videoPacket) {
		liveReceiver.addVideoCodecConfigPacket(timecode, videoPacket);
	}

	/**
	 * Flushes the receiver's buffered packets; no superclass state is flushed here.
	 */
	public void flush()
	{
		liveReceiver.flush();
	}
	
	public void startAudioPacket()
	{
		liveReceiver.startAudioPacket();
	}
	
	public void startVideoPacket()
	{
		liveReceiver.startVideoPacket();
	}
	
	public void startDataPacket()
	{
		liveReceiver.startDataPacket();
	}
	
	
	/**
	 * Packetizers are looked up by name in the receiver.
	 */
	public ILiveStreamPacketizer getLiveStreamPacketizer(String name)
	{
		return liveReceiver.getLiveStreamPacketizer(name);
	}


	/**
	 * The publish codec ids are stored in the receiver, not in this stream.
	 */
	public int getPublishVideoCodecId() 
	{
		return liveReceiver.getVideoCodecId();
	}

	public int getPublishAudioCodecId() 
	{
		return liveReceiver.getAudioCodecId();
	}


	public void setPublishVideoCodecId(int codecId) 
	{
		liveReceiver.setVideoCodecId(codecId);
	}

	public void setPublishAudioCodecId(int codecId) {
		liveReceiver.setAudioCodecId(codecId);
	}

	/**
	 * Readiness is decided by the receiver from the flags for which media types are expected.
	 */
	public boolean isPublishStreamReady(boolean hasVideo, boolean hasAudio) {
		return liveReceiver.isPublishStreamReady(hasVideo, hasAudio);
	}

}
