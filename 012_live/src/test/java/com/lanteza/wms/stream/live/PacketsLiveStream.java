package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.ArrayList;
import java.util.List;

/**
 * LiveReceiver stops at its licence check (LiveReceiver.java:946-960, :2015-2029: the stream's licence is never
 * valid); this published stream's receiver holds the packets LiveReceiver would have flushed
 * (its play packet list and last key frame, which the live players read), set by the test.
 */
public class PacketsLiveStream extends MediaStreamLiveAbstract
{
	public static class Receiver extends NullLiveReceiver
	{
		public List<AMFPacket> packets = new ArrayList<AMFPacket>();
		private long seq = 0;

		// a packet as LiveReceiver keeps it: absolute timecode, delta to the last of its type, sequence number
		public void add(int type, long tc, int size, int first)
		{
			AMFPacket p = new AMFPacket(type, 1, size);
			byte[] b = new byte[size];
			b[0] = (byte)first;
			p.addData(b, 0, size);
			long last = -1;
			for (AMFPacket q : packets)
				if (q.getType() == type)
					last = q.getAbsTimecode();
			p.setTimecodes(tc, last == -1 ? 0 : tc - last);
			p.setSeq(++seq);
			packets.add(p);
		}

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
		liveReceiver = new Receiver();
		super.init(streams, streamId, properties);
	}

	public Receiver receiver()
	{
		return (Receiver)liveReceiver;
	}
}
