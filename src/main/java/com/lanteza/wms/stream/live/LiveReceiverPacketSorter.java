/*
 * Keeps waiting packets in one list ordered by timecode, guarded by the instance lock in addPacket
 * and getPackets. The audio, video and data adders all feed that single list.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

/**
 * Puts live packets back into timecode order: each packet waits in the sorter for the sort time,
 * then leaves together with every packet of a lower or equal timecode, lowest first.
 */
public class LiveReceiverPacketSorter
{
	class SortHolder
	{
		AMFPacket packet = null;
		long timecode = 0;
		long arrivalTime = 0;

		SortHolder(AMFPacket packet, long arrivalTime)
		{
			this.packet = packet;
			this.timecode = packet.getAbsTimecode();
			this.arrivalTime = arrivalTime;
		}
	}

	private LinkedList<SortHolder> packets = new LinkedList<SortHolder>();

	public synchronized void addPacket(AMFPacket packet, long arrivalTime)
	{
		SortHolder holder = new SortHolder(packet, arrivalTime);

		// insert after every packet of a lower or equal timecode so equal timecodes keep their order
		ListIterator<SortHolder> it = packets.listIterator(packets.size());
		// Walks back from the tail, so a packet with the highest timecode is placed after one
		// comparison. If no packet is lower or equal, the iterator ends at the head and the new
		// packet goes first.
		while (it.hasPrevious())
		{
			if (it.previous().timecode <= holder.timecode)
			{
				it.next();
				break;
			}
		}
		it.add(holder);
	}

	public void addAudio(AMFPacket packet, long arrivalTime)
	{
		addPacket(packet, arrivalTime);
	}

	public void addVideo(AMFPacket packet, long arrivalTime)
	{
		addPacket(packet, arrivalTime);
	}

	public void addData(AMFPacket packet, long arrivalTime)
	{
		addPacket(packet, arrivalTime);
	}

	/**
	 * @param now current time (same clock as the arrival times)
	 * @param sortTime how long a packet waits in the sorter
	 * @return the packets that may leave, in timecode order
	 */
	public synchronized List<AMFPacket> getPackets(long now, long sortTime)
	{
		List<AMFPacket> ret = new ArrayList<AMFPacket>();

		long releaseTC = Long.MIN_VALUE;
		boolean release = false;
		for (SortHolder holder : packets)
		{
			// The release timecode becomes the highest timecode among packets that have waited
			// sortTime, so a younger packet with a lower timecode leaves with it. Example:
			// sortTime 100, now 1000, and packets (tc 10, arrived 950) and (tc 20, arrived 850).
			// Only the second has waited long enough, so releaseTC is 20 and both leave.
			if (now - holder.arrivalTime >= sortTime && holder.timecode >= releaseTC)
			{
				releaseTC = holder.timecode;
				release = true;
			}
		}

		// release stops anything leaving when no packet has waited long enough. An empty sorter
		// returns an empty list.
		while (release && !packets.isEmpty() && packets.getFirst().timecode <= releaseTC)
			ret.add(packets.removeFirst().packet);

		return ret;
	}
}
