/*
 * A live stream whose receiver keeps every completed packet in one list for the live players to
 * read. Data arrives through addAudioData, addVideoData and addDataData, possibly in pieces.
 * receive builds one AMFPacket per type until addData reports no bytes left. add then stamps the
 * packet with its absolute timecode, a delta to the last packet of its type and a sequence number,
 * and appends it. getPlayPackets, getLastKeyFrame and getLastPacket all read that list, which
 * nothing here trims.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.ArrayList;
import java.util.List;

/**
 * LiveReceiver stops at its licence check (LiveReceiver.java:946-960, :2015-2029: the stream's licence is never
 * valid); this published stream's receiver keeps the packets it receives as LiveReceiver would have
 * flushed them (its play packet list and last key frame, which the live players read).
 */
public class PacketsLiveStream extends MediaStreamLiveAbstract
{
	public static class Receiver extends NullLiveReceiver
	{
		/**
		 * Every completed packet in the order it arrived; grows without limit.
		 */
		public List<AMFPacket> packets = new ArrayList<AMFPacket>();
		private long seq = 0;
		/**
		 * Indexed by message type (8, 9 and 18 fit in 19 slots); at most one unfinished packet per
		 * type at a time.
		 */
		private AMFPacket[] receiving = new AMFPacket[19];

		public void addAudioData(byte[] buffer, int offset, int len, int packetSize, long timecode)
		{
			receive(8, buffer, offset, len, packetSize, timecode);
		}

		public void addVideoData(byte[] buffer, int offset, int len, int packetSize, long timecode)
		{
			receive(9, buffer, offset, len, packetSize, timecode);
		}

		public void addDataData(byte[] buffer, int offset, int len, int packetSize, long timecode)
		{
			receive(18, buffer, offset, len, packetSize, timecode);
		}

		private void receive(int type, byte[] buffer, int offset, int len, int packetSize, long timecode)
		{
			// packetSize sets the full size when the first piece of a packet arrives; later pieces
			// of the same type are appended to it.
			if (receiving[type] == null)
				receiving[type] = new AMFPacket(type, 1, packetSize);
			// An addData result of 0 is taken to mean the packet is complete; the slot is then
			// cleared so the next piece starts a new packet.
			if (receiving[type].addData(buffer, offset, len) == 0)
			{
				add(receiving[type], timecode);
				receiving[type] = null;
			}
		}

		// a packet as LiveReceiver keeps it: absolute timecode, delta to the last of its type, sequence number
		public void add(int type, long tc, int size, int first)
		{
			AMFPacket p = new AMFPacket(type, 1, size);
			byte[] b = new byte[size];
			b[0] = (byte)first;
			p.addData(b, 0, size);
			add(p, tc);
		}

		private void add(AMFPacket p, long tc)
		{
			int type = p.getType();
			long last = -1;
			// Scans the whole list and keeps the last match. Example: audio at 1003 after audio at
			// 980 gets a delta of 23, and the first packet of a type gets 0.
			for (AMFPacket q : packets)
				if (q.getType() == type)
					last = q.getAbsTimecode();
			p.setTimecodes(tc, last == -1 ? 0 : tc - last);
			// Sequence numbers start at 1 and count across all types.
			p.setSeq(++seq);
			packets.add(p);
		}

		/**
		 * Returns the live list, not a copy, so callers see packets added later.
		 */
		public List<AMFPacket> getPlayPackets()
		{
			return packets;
		}

		public AMFPacket getLastKeyFrame()
		{
			AMFPacket keyFrame = null;
			for (AMFPacket packet : packets)
				if (packet.getType() == 9 && (packet.getFirstByte() >> 4) == 1)
					keyFrame = packet;
			return keyFrame;
		}

		public AMFPacket getLastPacket()
		{
			return packets.size() == 0 ? null : packets.get(packets.size() - 1);
		}
	}

	public void init(MediaStreamMap streams, int streamId, WMSProperties properties)
	{
		// Assigned before super.init runs, so the field already holds a Receiver while the parent
		// initialises.
		liveReceiver = new Receiver();
		super.init(streams, streamId, properties);
	}

	public Receiver receiver()
	{
		// The cast holds because init always stores a Receiver; before init the field is not set
		// here.
		return (Receiver)liveReceiver;
	}
}
