package com.lanteza.wms.stream.publish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.StreamsTestHost;
import com.lanteza.wms.stream.file.PacketsMediaReader;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;
import com.lanteza.wms.stream.live.PacketsLiveStream;

import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class PublisherTest
{
	static StreamsTestHost host;

	@BeforeClass
	public static void start() throws Exception
	{
		host = new StreamsTestHost();
		host.streamType("livefeed", PacketsLiveStream.class.getName(), MediaStreamLivePlay.class.getName());
	}

	@AfterClass
	public static void stop()
	{
		host.close();
	}

	// Stream.createInstance makes its Publisher (Publisher.createInstance over the application
	// instance) and publishes through it; the publisher's default stream type is hidden (Publisher.java:22),
	// so its createStream finds no stream type (Publisher.java:167). Past it, with a stream type, the
	// publisher publishes a clientless stream under the name and hands it its media; unpublish and close
	// take it down again
	@Test
	public void publishesServerSide() throws Exception
	{
		Publisher publisher = Publisher.createInstance(host.appInstance);
		publisher.setStreamType("livefeed");
		publisher.publish("pub1");
		IMediaStream stream = publisher.getStream();
		assertTrue(stream instanceof PacketsLiveStream);
		assertSame(stream, host.appInstance.getStreams().getStream("pub1"));
		assertNull(stream.getClient());

		publisher.addVideoData(StreamsTestHost.body(300, 0x17), 0);
		publisher.addAudioData(StreamsTestHost.body(10, 0xAF), 5);
		publisher.addDataData(StreamsTestHost.body(20, 2), 7);
		publisher.addAudioData(StreamsTestHost.body(10, 0xAF), 28);
		List<AMFPacket> packets = stream.getPlayPackets();
		assertEquals(4, packets.size());
		String got = "";
		for (AMFPacket p : packets)
			got += p.getType() + "@" + p.getAbsTimecode() + ":" + p.getSize() + " ";
		assertEquals("9@0:300 8@5:10 18@7:20 8@28:10 ", got);
		assertEquals(28, publisher.getMaxTimecode());
		assertEquals(28, publisher.getLastAudioTimecode());

		publisher.unpublish();
		assertNull(host.appInstance.getStreams().getStream("pub1"));
		publisher.close();
		assertNull(publisher.getStream());
	}

	// a reader that finds each seek target
	public static class SeekingReader extends PacketsMediaReader
	{
		public PlaylistSeekResult seek(long timecode, int seekStyle)
		{
			PlaylistSeekResult result = new PlaylistSeekResult(timecode);
			result.setResults(null, timecode, 1, 1);
			return result;
		}
	}

	// a file item's provider reports a seek its open reader made as done; the item's extension is the
	// hidden default (PublishingProviderMediaReader.java:45), so the reader is set for that extension
	@Test
	public void mediaReaderSeekReportsSuccess() throws Exception
	{
		host.reader("", SeekingReader.class);
		try
		{
			host.file("item1.", 10);
			PublishingProviderMediaReader provider = new PublishingProviderMediaReader(Publisher.createInstance(host.appInstance), 0, "item1");
			assertTrue(provider.seek(1000));
		}
		finally
		{
			host.vhost.getMediaReaders().getMediaReaderDefs().remove("");
		}
	}

	// playing an index of a playlist that has no item yet is ignored (Stream.createInstance stops at the
	// publisher's hidden stream type, Publisher.java:167, so the stream is made without a publisher)
	@Test
	public void playIndexOfEmptyPlaylist()
	{
		Stream stream = new Stream();
		stream.play(0);
		assertEquals(0, stream.getPlaylist().size());
	}
}
