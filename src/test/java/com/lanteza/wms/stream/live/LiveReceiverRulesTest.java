/*
 * Unit tests of two receiver rules, with no host involved. LiveReceiverPacketSorter releases
 * packets by waiting time and by timecode. LiveReceiver trims to the maximum latency and looks up
 * codec-config packets by timecode. The packets are one-byte AMFPackets that differ only in type
 * and absolute timecode, and tcs turns them into type@timecode for comparison.
 */
package com.lanteza.wms.stream.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.lanteza.wms.amf.AMFPacket;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class LiveReceiverRulesTest
{
	/**
	 * One-byte packets; only the type and absolute timecode matter to the rules tested.
	 */
	static AMFPacket packet(int type, long tc)
	{
		AMFPacket p = new AMFPacket(type, 1, 1);
		p.setAbsTimecode(tc);
		return p;
	}

	static String tcs(List<AMFPacket> packets)
	{
		String s = "";
		for (AMFPacket p : packets)
			s += p.getType() + "@" + p.getAbsTimecode() + " ";
		return s;
	}

	// the sorter LiveReceiver (and the HTTP packetizers' handlers) put packets through: a packet leaves once
	// it has waited the sort time, together with every packet of a lower or equal timecode, lowest first
	@Test
	public void sorterReleasesInTimecodeOrderAfterTheSortTime()
	{
		LiveReceiverPacketSorter sorter = new LiveReceiverPacketSorter();
		sorter.addVideo(packet(9, 40), 0);
		sorter.addAudio(packet(8, 33), 5);
		sorter.addAudio(packet(8, 40), 6);
		sorter.addData(packet(18, 60), 10);
		// The second argument of the add calls is the time of adding, and of getPackets the
		// current time and then the sort time of 100. At 99 the oldest packet, video added at 0,
		// has waited only 99, so nothing leaves.
		assertEquals("", tcs(sorter.getPackets(99, 100)));
		// At 100, video 40 has waited 100 and leaves with every packet at or below 40: audio 33
		// and audio 40, lowest first. Data 60 stays.
		assertEquals("8@33 9@40 8@40 ", tcs(sorter.getPackets(100, 100)));
		// At 109 the data added at 10 has waited only 99.
		assertEquals("", tcs(sorter.getPackets(109, 100)));
		sorter.addVideo(packet(9, 50), 109);
		// At 110 the data has waited 100 and leaves. Video 50 leaves ahead of it because its
		// timecode is lower, although it has waited only 1.
		assertEquals("9@50 18@60 ", tcs(sorter.getPackets(110, 100)));
	}

	// what LiveReceiver does with the packets it keeps: trim to the maximum live latency, and find the
	// codec config packet in force at a timecode
	@Test
	public void trimsToLatencyAndFindsCodecConfigs()
	{
		LiveReceiver receiver = new LiveReceiver();
		receiver.setMaximumLiveLatency(1000);
		List<AMFPacket> packets = new ArrayList<AMFPacket>();
		for (long tc : new long[] { 0, 400, 900, 1500, 2000 })
			packets.add(packet(8, tc));
		// The newest packet is 2000, so with a latency of 1000 packets older than 1000 are
		// removed: 0, 400 and 900 go, and 1500 and 2000 stay.
		receiver.trim(packets);
		assertEquals("8@1500 8@2000 ", tcs(packets));

		// With no config added, the lookup returns null.
		assertNull(receiver.getVideoCodecConfigPacket(100));
		AMFPacket first = packet(9, 100);
		AMFPacket second = packet(9, 5000);
		receiver.addVideoCodecConfigPacket(100, first);
		receiver.addVideoCodecConfigPacket(5000, second);
		// A timecode before the earliest config (50 < 100) still gets the first config rather than
		// null.
		assertSame(first, receiver.getVideoCodecConfigPacket(50));
		assertSame(first, receiver.getVideoCodecConfigPacket(100));
		assertSame(first, receiver.getVideoCodecConfigPacket(4999));
		// At 5000 and after, the second config applies; 4999 still gets the first.
		assertSame(second, receiver.getVideoCodecConfigPacket(5000));
		assertSame(second, receiver.getVideoCodecConfigPacket(9000));
		receiver.addAudioCodecConfigPacket(200, first);
		// Audio configs are kept apart from video configs and are looked up the same way.
		assertSame(first, receiver.getAudioCodecConfigPacket(300));
	}
}
