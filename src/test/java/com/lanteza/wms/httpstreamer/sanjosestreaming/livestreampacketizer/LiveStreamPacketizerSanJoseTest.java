/*
 * Tests the HDS live packetizer and the items it queues for repeater edges. The class-wide setup
 * starts one vhost, registers the packetizer under PACKETIZER and makes the live application
 * instance that both tests share. One test publishes three seconds of generated stream and polls
 * until the packetizer has a chunk-start item, which it then checks and round-trips. The other
 * test builds message, FLV tag and chunk-end holders by hand and checks that they read back
 * unchanged. roundTrip plays the edge's part: it joins the serialized header and data into one
 * packet and deserializes it.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.HTTPTestServer;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.vhost.VHost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * HDS live and its repeater origin: a published stream reaches the packetizer the vhost's list names (made by
 * MediaStreamMap, fed by LiveStreamPacketizerRunner, past LiveReceiver.java:352); each chunk start goes to the
 * repeater queue that SanJoseStreamerLiveRepeaterPlayer serializes for the edges and SanJoseStreamerLiveRepeaterReceiver
 * reads back. The fragments themselves stop at LiveStreamPacketizerSanJose.java:387 (the media box name is hidden).
 */
public class LiveStreamPacketizerSanJoseTest
{
	private static final String VHOST = "httpHDSLive";
	private static final String PACKETIZER = "sanjosestreamingpacketizer";
	private static VHost vhost = null;
	private static IApplicationInstance appInstance = null;

	@BeforeClass
	public static void start() throws Exception
	{
		vhost = HTTPTestServer.startVHost(VHOST);
		// The definition must exist before publishing, since publish only passes this name on.
		vhost.getLiveStreamPacketizerList().getLiveStreamPacketizerDefs().put(PACKETIZER, new LiveStreamPacketizerItem(PACKETIZER, LiveStreamPacketizerSanJose.class.getName()));
		appInstance = HTTPTestServer.appInstance(vhost, "live");
	}

	@AfterClass
	public static void stop()
	{
		HTTPTestServer.stopVHost(VHOST);
	}

	static SanJoseRepeaterHolder roundTrip(SanJoseRepeaterHolder holder)
	{
		SanJoseRepeaterHolderSerialized ser = holder.serialize();
		// Header and data are joined into one buffer as an edge would receive them; the data part
		// may be absent.
		byte[] packet = new byte[ser.getHlen() + ser.getDlen()];
		System.arraycopy(ser.getHeader(), ser.getHoffset(), packet, 0, ser.getHlen());
		if (ser.getData() != null)
			System.arraycopy(ser.getData(), ser.getDoffset(), packet, ser.getHlen(), ser.getDlen());
		SanJoseRepeaterHolder copy = SanJoseRepeaterHolder.deserialize(packet, 0, packet.length);
		assertEquals(holder.getRepeaterType(), copy.getRepeaterType());
		assertEquals(holder.getSequence(), copy.getSequence());
		return copy;
	}

	@Test
	public void liveChunkStartsReachTheRepeaterQueue() throws Exception
	{
		final MediaStreamMap streams = appInstance.getStreams();
		HTTPTestServer.publish(vhost, appInstance, "myStream", HTTPTestServer.liveStream(3000), PACKETIZER);
		final List<SanJoseRepeaterHolder> items = new ArrayList<SanJoseRepeaterHolder>();
		HTTPTestServer.await("repeater items", 10000, new Callable<Boolean>()
		{
			public Boolean call()
			{
				// false asks only for an existing packetizer, which may not exist yet while
				// packets are still being handled.
				LiveStreamPacketizerSanJose packetizer = (LiveStreamPacketizerSanJose)streams.getLiveStreamPacketizer("myStream", PACKETIZER, false);
				// The list is cleared on each poll so that each check sees only the items from
				// that call.
				items.clear();
				if (packetizer != null)
					packetizer.getRepeaterItemsSanJose(items, -1);
				return items.size() > 0;
			}
		});
		SanJoseRepeaterHolder start = items.get(0);
		assertEquals(SanJoseRepeaterHolder.REPEATER_STARTCHUNK, start.getRepeaterType());
		// The first chunk starts at the first key frame of liveStream, at timecode 0.
		assertEquals(0, start.getTimecode());
		SanJoseRepeaterHolder copy = roundTrip(start);
		assertEquals(start.getChunkId(), copy.getChunkId());
		assertEquals(start.getTimecode(), copy.getTimecode());
		assertEquals(start.getStreamMode(), copy.getStreamMode());
	}

	// the other items the origin sends: status messages, FLV tags of a chunk, chunk ends
	@Test
	public void repeaterItemsSurviveSerialization()
	{
		SanJoseRepeaterHolder message = roundTrip(SanJoseRepeaterHolder.createRepeaterMessage("packetizer restarted"));
		assertEquals("packetizer restarted", message.getRepeaterMessage());

		byte[] tag = new byte[40];
		for (int i = 0; i < tag.length; i++)
			tag[i] = (byte)(i * 7);
		// Offset 5 and length 30 select tag bytes 5 to 34, which are what must read back; the
		// timecode is above 2^32, so a 32-bit field would lose it.
		SanJoseTSHolder ts = new SanJoseTSHolder(9, 7, tag, 5, 30, 123456789012L);
		ts.setKey(true);
		ts.setDataLen(25);
		SanJoseTSHolder tsCopy = roundTrip(new SanJoseRepeaterHolder(42, 3, ts)).getHolder();
		assertEquals(9, tsCopy.getType());
		assertEquals(7, tsCopy.getCodec());
		assertEquals(123456789012L, tsCopy.getTimecode());
		assertTrue(tsCopy.isKey());
		assertEquals(25, tsCopy.getDataLen());
		assertArrayEquals(Arrays.copyOfRange(tag, 5, 35), Arrays.copyOfRange(tsCopy.getBlock(), tsCopy.getOffset(), tsCopy.getOffset() + tsCopy.getLen()));

		// The second argument reads back as the chunk id and the third as the timecode; built
		// without a TS holder, the item reads back as a chunk end.
		SanJoseRepeaterHolder end = roundTrip(new SanJoseRepeaterHolder(43, 3, 10000));
		assertEquals(SanJoseRepeaterHolder.REPEATER_ENDCHUNK, end.getRepeaterType());
		assertEquals(3, end.getChunkId());
		assertEquals(10000, end.getTimecode());
	}
}
