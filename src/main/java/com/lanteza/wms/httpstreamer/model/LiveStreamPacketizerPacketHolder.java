/*
 * Wraps one media packet with its type, codec, codec-config flag and two timecodes, or groups
 * several such holders into one. When grouping through addHolder, it takes the packet and times of
 * the first holder and tracks the span and the count of the rest.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.IMediaCodecInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * A packet (or a group of audio packets) on its way into a live packetizer's chunk, with its type, codec and times.
 */
public class LiveStreamPacketizerPacketHolder
{
	private AMFPacket packet = null;
	/**
	 * Null until addHolder is first called, so a holder made with the constructor alone returns
	 * null from getHolders.
	 */
	private List<LiveStreamPacketizerPacketHolder> holders = null;
	private int type = 0;
	private int codec = 0;
	private boolean codecConfig = false;
	private boolean key = false;
	private long timecode = 0;
	/**
	 * Set by the caller; this class never converts between the two timecodes.
	 */
	private long timecode90 = 0;
	private int duration = 0;
	private int packetCount = 0;
	private IMediaCodecInfo codecInfo = null;

	public LiveStreamPacketizerPacketHolder(AMFPacket packet, int type, int codec, boolean codecConfig, long timecode, long timecode90)
	{
		this.packet = packet;
		this.type = type;
		this.codec = codec;
		this.codecConfig = codecConfig;
		this.timecode = timecode;
		this.timecode90 = timecode90;
	}

	public void addHolder(LiveStreamPacketizerPacketHolder holder)
	{
		if (holders == null)
			holders = new ArrayList<LiveStreamPacketizerPacketHolder>();
		holders.add(holder);
		// Codec-config holders are stored but not counted, so packetCount counts media packets
		// only.
		if (!holder.isCodecConfig())
			packetCount++;
		// The first added holder supplies the group's packet and start times. Each later one sets
		// duration to its distance from that start; e.g. holders at 1000, 1023 and 1046 give a
		// duration of 46.
		if (holders.size() == 1)
		{
			packet = holder.packet;
			timecode = holder.timecode;
			timecode90 = holder.timecode90;
		}
		else
			duration = (int)(holder.timecode - timecode);
	}

	public List<LiveStreamPacketizerPacketHolder> getHolders()
	{
		return holders;
	}

	public int getPacketCount()
	{
		return packetCount;
	}

	public AMFPacket getPacket()
	{
		return packet;
	}

	public int getType()
	{
		return type;
	}

	public int getCodec()
	{
		return codec;
	}

	public boolean isCodecConfig()
	{
		return codecConfig;
	}

	public boolean isKey()
	{
		return key;
	}

	public void setKey(boolean key)
	{
		this.key = key;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public long getTimecode90()
	{
		return timecode90;
	}

	public int getDuration()
	{
		return duration;
	}

	public IMediaCodecInfo getCodecInfo()
	{
		return codecInfo;
	}

	public void setCodecInfo(IMediaCodecInfo codecInfo)
	{
		this.codecInfo = codecInfo;
	}
}
