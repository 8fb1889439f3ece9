/*
 * Registers the Smooth packetizer class in the vhost's packetizer list and publishes a test live
 * stream through it. It then polls for up to 10 s until the packetizer's audio repeater queue
 * holds three end-of-fragment items. Every queued item is serialized and deserialized, and its
 * type, sequence, start and end are compared with the original. The copies are then walked in
 * order: the first start-fragment item must start at 0, and up to five media packets after it are
 * checked for type, timecode and payload.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.HTTPTestServer;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.vhost.VHost;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;

/**
 * Smooth live: a published stream reaches the packetizer the vhost's list names (MediaStreamMap, fed by
 * LiveStreamPacketizerRunner past LiveReceiver.java:352); SmoothStreamingPacketHandler cuts its audio into fragments
 * and queues them for the repeater edges (SmoothStreamerLiveRepeaterReceiver reads them back). The fragment headers,
 * and with them the manifest, stop at MP4FragmentWriter.java:416/274 (hidden box names).
 */
public class LiveStreamPacketizerSmoothStreamingTest
{
	/**
	 * The same name keys the packetizer definition, the publish call and the stream-map lookup, so
	 * all three must agree.
	 */
	private static final String PACKETIZER = "smoothstreamingpacketizer";

	@Test
	public void audioFragmentsReachTheRepeaterQueue() throws Exception
	{
		VHost vhost = HTTPTestServer.startVHost("httpSmoothLive");
		try
		{
			// The definition must be in the list before publish, which names the packetizer by
			// this key.
			vhost.getLiveStreamPacketizerList().getLiveStreamPacketizerDefs().put(PACKETIZER, new LiveStreamPacketizerItem(PACKETIZER, LiveStreamPacketizerSmoothStreaming.class.getName()));
			IApplicationInstance appInstance = HTTPTestServer.appInstance(vhost, "live");
			final MediaStreamMap streams = appInstance.getStreams();
			HTTPTestServer.publish(vhost, appInstance, "myStream", HTTPTestServer.liveStream(8000), PACKETIZER);
			final List<SmoothStreamingRepeaterHolder> items = new ArrayList<SmoothStreamingRepeaterHolder>();
			// Polled until it returns true or 10000 ms pass. On early polls the packetizer may not
			// exist yet, hence the null check. The list is cleared on each try so it holds only
			// the latest snapshot.
			HTTPTestServer.await("three audio fragments", 10000, new Callable<Boolean>()
			{
				public Boolean call()
				{
					LiveStreamPacketizerSmoothStreaming packetizer = (LiveStreamPacketizerSmoothStreaming)streams.getLiveStreamPacketizer("myStream", PACKETIZER, false);
					items.clear();
					if (packetizer != null)
						packetizer.getRepeaterAudioItems(items, -1);
					// Three end items mean the first fragment, at least, has been closed.
					int ends = 0;
					for (SmoothStreamingRepeaterHolder item : items)
						if (item.getRepeaterType() == SmoothStreamingRepeaterHolder.REPEATER_ENDFRAGMENT)
							ends++;
					return ends >= 3;
				}
			});

			// each item comes back whole from the form the origin sends to its edges
			List<SmoothStreamingRepeaterHolder> copies = new ArrayList<SmoothStreamingRepeaterHolder>();
			for (SmoothStreamingRepeaterHolder item : items)
			{
				// Serialize and deserialize must agree over the full array from offset 0. The
				// checks further down read the copies, not the originals.
				byte[] bytes = item.serialize();
				SmoothStreamingRepeaterHolder copy = SmoothStreamingRepeaterHolder.deserialize(bytes, 0, bytes.length);
				assertEquals(item.getRepeaterType(), copy.getRepeaterType());
				assertEquals(item.getSequence(), copy.getSequence());
				assertEquals(item.getStartTime(), copy.getStartTime());
				assertEquals(item.getEndTime(), copy.getEndTime());
				copies.add(copy);
			}

			// the first fragment: starts at 0, holds the AAC frames (FLV audio header stripped) in 100 ns units
			long fragmentStart = -1;
			int frame = 0;
			for (SmoothStreamingRepeaterHolder copy : copies)
			{
				// Only the first start item sets fragmentStart, because later ones fall through
				// once it is no longer negative. The first end item stops the walk.
				if (copy.getRepeaterType() == SmoothStreamingRepeaterHolder.REPEATER_STARTFRAGMENT && fragmentStart < 0)
					fragmentStart = copy.getStartTime();
				else if (copy.getRepeaterType() == SmoothStreamingRepeaterHolder.REPEATER_ADDMEDIAPACKET && frame < 5)
				{
					SmoothStreamingMediaPacket packet = copy.getMediaPacket();
					assertEquals(8, packet.getType());
					// Frame n starts at n * 1024 samples at 22050 Hz, in whole ms, then times
					// 10000 to get 100 ns units. For frame 1, 1024000 / 22050 = 46 ms, giving
					// 460000.
					assertEquals((frame * 1024000L / 22050) * 10000L, packet.getTimecode());
					// The expected payload is 20 bytes, all zero except the first, which equals
					// the frame index.
					byte[] expected = new byte[20];
					expected[0] = (byte)frame;
					assertArrayEquals(expected, packet.getFragmentList().toByteArray());
					frame++;
				}
				else if (copy.getRepeaterType() == SmoothStreamingRepeaterHolder.REPEATER_ENDFRAGMENT)
					break;
			}
			assertEquals(0, fragmentStart);
			// At least one media packet must lie between the first start item and the first end
			// item.
			assertTrue(frame > 0);
		}
		finally
		{
			HTTPTestServer.stopVHost("httpSmoothLive");
		}
	}
}
