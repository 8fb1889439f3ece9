/*
 * Tracks how many bytes of the current audio, video and data packet have arrived, and throws the
 * bytes away. A start call sets the level to zero, an add call adds the chunk length and wraps to
 * 0 once the packet size is reached, and the missing getters subtract the level from the given
 * size. Queries for packets, codecs or packetizers return null or -1, and isPublishStreamReady
 * always returns true.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.List;

/**
 * A live receiver that keeps nothing: it only counts the bytes of the packet being received
 * so that the stream knows how many are missing. Repeater receivers extend it.
 */
public class NullLiveReceiver implements ILiveReceiver
{
	/**
	 * The levels are protected, so subclasses share them.
	 */
	protected int audioLevel = 0;
	protected int videoLevel = 0;
	protected int dataLevel = 0;

	public void init(IMediaStream stream)
	{
	}

	public void startAudioPacket()
	{
		audioLevel = 0;
	}

	public void startVideoPacket()
	{
		videoLevel = 0;
	}

	public void startDataPacket()
	{
		dataLevel = 0;
	}

	public int getAudioMissing(int size)
	{
		return size - audioLevel;
	}

	public int getVideoMissing(int size)
	{
		return size - videoLevel;
	}

	public int getDataMissing(int size)
	{
		return size - dataLevel;
	}

	/**
	 * Example: packetSize 300 in chunks of 128, 128 and 44 gives levels 128, then 256 (missing
	 * 44), then 300, which resets to 0. The next packet therefore starts from zero even without a
	 * startAudioPacket call.
	 */
	public void addAudioData(byte[] buffer, int offset, int len, int packetSize, long timecode)
	{
		audioLevel += len;
		if (audioLevel >= packetSize)
			audioLevel = 0;
	}

	public void addVideoData(byte[] buffer, int offset, int len, int packetSize, long timecode)
	{
		videoLevel += len;
		if (videoLevel >= packetSize)
			videoLevel = 0;
	}

	public void addDataData(byte[] buffer, int offset, int len, int packetSize, long timecode)
	{
		dataLevel += len;
		if (dataLevel >= packetSize)
			dataLevel = 0;
	}

	public List<AMFPacket> getPlayPackets()
	{
		return null;
	}

	public AMFPacket getLastPacket()
	{
		return null;
	}

	public AMFPacket getLastKeyFrame()
	{
		return null;
	}

	/**
	 * getMaxTimecode and the codec getters return -1 whatever was added, and the matching setters
	 * and add methods drop their values.
	 */
	public long getMaxTimecode()
	{
		return -1;
	}

	public AMFPacket getAudioCodecConfigPacket(long timecode)
	{
		return null;
	}

	public void addAudioCodecConfigPacket(long timecode, AMFPacket packet)
	{
	}

	public AMFPacket getVideoCodecConfigPacket(long timecode)
	{
		return null;
	}

	public void addVideoCodecConfigPacket(long timecode, AMFPacket packet)
	{
	}

	public int getAudioCodecId()
	{
		return -1;
	}

	public void setAudioCodecId(int codecId)
	{
	}

	public int getVideoCodecId()
	{
		return -1;
	}

	public void setVideoCodecId(int codecId)
	{
	}

	public boolean isPublishStreamReady(boolean isAudioStream, boolean isVideoStream)
	{
		return true;
	}

	public ILiveStreamPacketizer getLiveStreamPacketizer(String packetizerId)
	{
		return null;
	}

	public void resetTimecodes()
	{
	}

	public void updateLoggingValues()
	{
	}

	public void flush()
	{
	}

	public void trim()
	{
	}

	public void shutdown()
	{
	}

	public void close()
	{
	}
}
