/*
 * Two calls: addSorterPacket for each released holder, and runIfNeeded, which takes no arguments
 * and returns nothing.
 */
package com.lanteza.wms.transcoder.model;

/**
 * Receiver of the packets that the packet sorter releases in timecode order.
 */
public interface ITranscoderWorkerSorterSender
{
	public void addSorterPacket(TranscoderPacketSorterHolder packetSorterHolder);
	public void runIfNeeded();
}
