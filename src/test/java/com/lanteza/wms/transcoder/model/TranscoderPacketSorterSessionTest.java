package com.lanteza.wms.transcoder.model;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The packet sorter that the encoders' output of a live transcode passes through: per destination it hands
 * packets on in timecode order once the source has been submitted bufferSize ms past them, or once they waited
 * bufferSize ms; shutdown hands on the rest.
 */
public class TranscoderPacketSorterSessionTest
{
	static class Sender implements ITranscoderWorkerSorterSender
	{
		List<Long> timecodes = new ArrayList<Long>();
		int runs = 0;

		public void addSorterPacket(TranscoderPacketSorterHolder holder)
		{
			timecodes.add(holder.packetTimecode);
		}

		public void runIfNeeded()
		{
			runs++;
		}
	}

	@Test
	public void releasesPacketsInTimecodeOrderWhenSafeOrStale()
	{
		TranscoderPacketSorterSession sorter = new TranscoderPacketSorterSession(null);
		sorter.setBufferSize(100);
		Sender a = new Sender();
		Sender b = new Sender();
		sorter.addVideoPacket("a", new TranscoderPacketSorterHolder(a, 9, 80));
		TranscoderPacketSorterHolder audio40 = new TranscoderPacketSorterHolder(a, 8, 40);
		sorter.addAudioPacket("a", audio40);
		sorter.addVideoPacket("a", new TranscoderPacketSorterHolder(a, 9, 0));
		sorter.addAudioPacket("b", new TranscoderPacketSorterHolder(b, 8, 20));

		sorter.flush(false);
		assertEquals(0, a.timecodes.size() + b.timecodes.size());

		// safe up to the lower submit timecode less the buffer: 130 - 100
		sorter.addVideoSubmitTimecode(150);
		sorter.addAudioSubmitTimecode(130);
		sorter.flush(false);
		assertEquals("[0]", a.timecodes.toString());
		assertEquals("[20]", b.timecodes.toString());
		assertEquals(1, a.runs);

		// a packet that waited bufferSize ms goes even when not safe; a later one inserted in order waits
		audio40.systime -= 200;
		sorter.addVideoPacket("a", new TranscoderPacketSorterHolder(a, 9, 60));
		sorter.flush(false);
		assertEquals("[0, 40]", a.timecodes.toString());

		sorter.addVideoSubmitTimecode(200);
		sorter.addAudioSubmitTimecode(200);
		sorter.flush(false);
		assertEquals("[0, 40, 60, 80]", a.timecodes.toString());

		sorter.addDataPacket("b", new TranscoderPacketSorterHolder(b, 18, 1000));
		sorter.flush(true);
		assertEquals("[20, 1000]", b.timecodes.toString());
		assertEquals(2, b.runs);
	}
}
