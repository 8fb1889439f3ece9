/*
 * Sets out the receive path that a live stream forwards to. A startAudioPacket, startVideoPacket
 * or startDataPacket call opens a new packet of that kind. Each add call passes one chunk together
 * with the packet's full size and timecode. The missing getters report how many bytes of that size
 * are still to come. Players then read the kept packets, last key frame and codec config packets,
 * and flush, trim, shutdown and close manage what is kept.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.List;

/**
 * Takes the media a live stream publishes (audio, video and data packets arrive in chunks) and keeps
 * what its players read.
 */
public interface ILiveReceiver
{
	public void init(IMediaStream stream);

	public void startAudioPacket();

	public void startVideoPacket();

	public void startDataPacket();

	/**
	 * size is the full packet size; NullLiveReceiver returns it minus the bytes added since the
	 * last start call.
	 */
	public int getAudioMissing(int size);

	public int getVideoMissing(int size);

	public int getDataMissing(int size);

	public void addAudioData(byte[] buffer, int offset, int len, int packetSize, long timecode);

	public void addVideoData(byte[] buffer, int offset, int len, int packetSize, long timecode);

	public void addDataData(byte[] buffer, int offset, int len, int packetSize, long timecode);

	public List<AMFPacket> getPlayPackets();

	public AMFPacket getLastPacket();

	public AMFPacket getLastKeyFrame();

	public long getMaxTimecode();

	public AMFPacket getAudioCodecConfigPacket(long timecode);

	public void addAudioCodecConfigPacket(long timecode, AMFPacket packet);

	public AMFPacket getVideoCodecConfigPacket(long timecode);

	public void addVideoCodecConfigPacket(long timecode, AMFPacket packet);

	public int getAudioCodecId();

	public void setAudioCodecId(int codecId);

	public int getVideoCodecId();

	public void setVideoCodecId(int codecId);

	public boolean isPublishStreamReady(boolean isAudioStream, boolean isVideoStream);

	public ILiveStreamPacketizer getLiveStreamPacketizer(String packetizerId);

	public void resetTimecodes();

	public void updateLoggingValues();

	public void flush();

	public void trim();

	public void shutdown();

	public void close();
}
