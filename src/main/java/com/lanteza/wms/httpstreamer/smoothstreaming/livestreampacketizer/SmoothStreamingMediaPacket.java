/*
 * Holds one sample's track type, timecode, composition offset, frame type and payload.
 * SmoothStreamingRepeaterHolder writes these fields field by field when it passes a sample to
 * edges, and rebuilds a packet from them on the other side.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;

/**
 * One audio or video sample of a Smooth Streaming fragment (time in 100ns units).
 */
public class SmoothStreamingMediaPacket implements IMP4MediaPacket
{
	private int type = 0;
	private long timecode = 0;
	/**
	 * Held as a long, but setCTTS takes an int and the repeater writes it back as an int, so
	 * values stay within int range.
	 */
	private long ctts = 0;
	private int frameType = 0;
	/**
	 * Starts as an empty list; the repeater's deserialize adds the whole received payload to it as
	 * a single fragment.
	 */
	private PacketFragmentList fragmentList = new PacketFragmentList();

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public long getCTTS()
	{
		return ctts;
	}

	public void setCTTS(int ctts)
	{
		this.ctts = ctts;
	}

	public int getFrameType()
	{
		return frameType;
	}

	public void setFrameType(int frameType)
	{
		this.frameType = frameType;
	}

	public PacketFragmentList getFragmentList()
	{
		return fragmentList;
	}

	public void setFragmentList(PacketFragmentList fragmentList)
	{
		this.fragmentList = fragmentList;
	}

	/**
	 * Delegates to the fragment list, so the result follows whatever has been added to that list
	 * since construction.
	 */
	public int getSize()
	{
		return fragmentList.size();
	}
}
