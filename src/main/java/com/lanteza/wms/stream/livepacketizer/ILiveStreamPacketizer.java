/*
 * Declares a live packetizer. init binds it to a stream name, a packetizer name, an application
 * instance and a packetizer item, after which startStream, handlePacket and resetStream feed it
 * the live stream. It carries its own properties, id, stream and startup timeouts, event limit,
 * and an on or off switch for each of audio, video and data. It hands its output to repeaters as
 * CupertinoRepeaterHolder or SanJoseRepeaterHolder items.
 */
package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoRepeaterHolder;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseRepeaterHolder;
import com.lanteza.wms.stream.IMediaStream;

import java.util.List;

public interface ILiveStreamPacketizer
{
	public void init(String streamName, String packetizerName, IApplicationInstance appInstance, LiveStreamPacketizerItem liveStreamPacketizerItem);
	public void handlePacket(IMediaStream stream, AMFPacket packet);
	public IMediaStream getStartStream();
	public void startStream(IMediaStream stream);
	public void resetStream(IMediaStream stream);
	public IApplicationInstance getApplicationInstance();
	public String getContextStr();
	public WMSProperties getProperties();
	public void shutdown();
	public boolean isActive();
	public void touch(long mTC);
	public int getStreamTimeout();
	public void setStreamTimeout(int timeout);
	public int getStreamStartupTimeout();
	public void setStreamStartupTimeout(int timeout);
	/**
	 * Both repeater getters fill a list the caller supplies rather than returning a new one, and
	 * both take previousCount from the caller.
	 */
	public void getRepeaterItems(List<CupertinoRepeaterHolder> returnItems, long previousCount);
	public void getRepeaterItemsSanJose(List<SanJoseRepeaterHolder> returnItems, long previousCount);
	public long getRepeaterLastSeqence();
	public int getLiveStreamPacketizerId();
	public void setLiveStreamPacketizerId(int id);
	public boolean isRepeaterEdge();
	public void setRepeaterEdge(boolean isRepeaterEdge);
	public boolean isPacketizeAudio();
	public void setPacketizeAudio(boolean packetizeAudio);
	public boolean isPacketizeVideo();
	public void setPacketizeVideo(boolean packetizeVideo);
	public boolean isPacketizeData();
	public void setPacketizeData(boolean packetizeData);
	public int getMaxEventCount();
	public void setMaxEventCount(int maxEventCount);
}
