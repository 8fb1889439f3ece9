/*
 * Forwards a publishing stream's receive calls to its ILiveReceiver. Each call adds the current
 * packet size and timecode from the stream's own fields, read under the stream lock. A subclass
 * must set liveReceiver before init, because init calls liveReceiver.init(this) right after the
 * base init. The publishing hooks do nothing here.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.List;

/**
 * A published live stream whose media goes to the live receiver that the subclass sets
 * (field liveReceiver) before it calls init.
 */
public abstract class MediaStreamLiveAbstract extends MediaStream implements IMediaStreamTimecodeControl
{
	protected ILiveReceiver liveReceiver = null;

	public void init(MediaStreamMap streams, int streamId, WMSProperties properties)
	{
		super.init(streams, streamId, properties);
		liveReceiver.init(this);
	}

	public void startPublishing()
	{
	}

	public void stopPublishing()
	{
	}

	public void publish()
	{
	}

	/**
	 * Each start call begins a new packet in the receiver. NullLiveReceiver resets its byte count
	 * here, so this call must come before that packet's add calls.
	 */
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
	 * Copies the size under the lock, then calls the receiver outside it, so the receiver never
	 * runs while lock is held.
	 */
	public int getAudioMissing()
	{
		int audioSize = 0;
		synchronized(lock)
		{
			audioSize = this.audioSize;
		}
		return liveReceiver.getAudioMissing(audioSize);
	}

	public int getVideoMissing()
	{
		int videoSize = 0;
		synchronized(lock)
		{
			videoSize = this.videoSize;
		}
		return liveReceiver.getVideoMissing(videoSize);
	}

	public int getDataMissing()
	{
		int dataSize = 0;
		synchronized(lock)
		{
			dataSize = this.dataSize;
		}
		return liveReceiver.getDataMissing(dataSize);
	}

	public void addAudioData(byte[] buf, int offset, int size)
	{
		// Timecode and size are read in one locked block. The receiver therefore gets a matching
		// pair, not one value from before another thread's update and one from after it.
		long audioTC = 0;
		int audioSize = 0;
		synchronized(lock)
		{
			audioTC = this.audioTC;
			audioSize = this.audioSize;
		}
		liveReceiver.addAudioData(buf, offset, size, audioSize, audioTC);
	}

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
	 * These getters pass results straight through, including the null values and -1 that
	 * NullLiveReceiver returns.
	 */
	public List<AMFPacket> getPlayPackets()
	{
		return liveReceiver.getPlayPackets();
	}

	public AMFPacket getLastPacket()
	{
		return liveReceiver.getLastPacket();
	}

	public AMFPacket getLastKeyFrame()
	{
		return liveReceiver.getLastKeyFrame();
	}

	public long getMaxTimecode()
	{
		return liveReceiver.getMaxTimecode();
	}

	public AMFPacket getAudioCodecConfigPacket(long timecode)
	{
		return liveReceiver.getAudioCodecConfigPacket(timecode);
	}

	public void addAudioCodecConfigPacket(long timecode, AMFPacket packet)
	{
		liveReceiver.addAudioCodecConfigPacket(timecode, packet);
	}

	public AMFPacket getVideoCodecConfigPacket(long timecode)
	{
		return liveReceiver.getVideoCodecConfigPacket(timecode);
	}

	public void addVideoCodecConfigPacket(long timecode, AMFPacket packet)
	{
		liveReceiver.addVideoCodecConfigPacket(timecode, packet);
	}

	/**
	 * Codec ids are kept by the receiver, not the stream. With NullLiveReceiver the setters do
	 * nothing and the getters return -1.
	 */
	public int getPublishAudioCodecId()
	{
		return liveReceiver.getAudioCodecId();
	}

	public void setPublishAudioCodecId(int codecId)
	{
		liveReceiver.setAudioCodecId(codecId);
	}

	public int getPublishVideoCodecId()
	{
		return liveReceiver.getVideoCodecId();
	}

	public void setPublishVideoCodecId(int codecId)
	{
		liveReceiver.setVideoCodecId(codecId);
	}

	public boolean isPublishStreamReady(boolean isAudioStream, boolean isVideoStream)
	{
		return liveReceiver.isPublishStreamReady(isAudioStream, isVideoStream);
	}

	public ILiveStreamPacketizer getLiveStreamPacketizer(String packetizerId)
	{
		return liveReceiver.getLiveStreamPacketizer(packetizerId);
	}

	public void resetTimecodes()
	{
		liveReceiver.resetTimecodes();
	}

	public void updateLoggingValues()
	{
		super.updateLoggingValues();
		// Receiver logging values are updated only when isPlay() is false.
		if (!isPlay())
			liveReceiver.updateLoggingValues();
	}

	public void flush()
	{
		liveReceiver.flush();
	}

	public void trim()
	{
		liveReceiver.trim();
	}

	public void shutdown()
	{
		// The receiver shuts down before the base stream; close below follows the same order.
		liveReceiver.shutdown();
		super.shutdown();
	}

	public void close()
	{
		liveReceiver.close();
		super.close();
	}
}
