/*
 * Made per encoded packet: the constructor fixes the destination, type and timecode and stamps
 * systime with the current time, and the body is then built by addFragment calls.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;

/**
 * An encoded packet (FLV tag body as fragments) waiting in the packet sorter, with its type (8 audio, 9 video,
 * 18 data), timecode, the system time it arrived and the destination worker that publishes it.
 */
public class TranscoderPacketSorterHolder
{
	public ITranscoderWorkerSorterSender sorterSender = null;
	public int packetType = 0;
	public long packetTimecode = 0;
	public long systime = 0;
	public PacketFragmentList fragmentList = new PacketFragmentList();

	public TranscoderPacketSorterHolder(ITranscoderWorkerSorterSender sorterSender, int packetType, long packetTimecode)
	{
		this.sorterSender = sorterSender;
		this.packetType = packetType;
		this.packetTimecode = packetTimecode;
		this.systime = System.currentTimeMillis();
	}

	/**
	 * Fragments are appended in call order, so the body reads back in that order; offset and len
	 * pick the part of data that is added.
	 */
	public void addFragment(byte[] data, int offset, int len)
	{
		fragmentList.addPacketFragment(new PacketFragment(data, offset, len));
	}
}
