package com.lanteza.wms.stream.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.StreamsTestHost;
import com.lanteza.wms.stream.StreamsTestHost.Message;

import java.io.File;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class FilePlayTest
{
	static StreamsTestHost host;

	@BeforeClass
	public static void start() throws Exception
	{
		host = new StreamsTestHost();
		host.reader("mp4", PacketsMediaReader.class);
	}

	@AfterClass
	public static void stop()
	{
		host.close();
	}

	static AMFPacket packet(int type, long tc, int size, int first)
	{
		AMFPacket p = new AMFPacket(type, 0, size);
		byte[] b = new byte[size];
		b[0] = (byte)first;
		p.addData(b, 0, size);
		p.setAbsTimecode(tc);
		return p;
	}

	// ModuleCore.createStream and play make the file stream; past the URL stop its playlist node plays
	// through PlaylistPlayer and the reader, and the client's output carries the packets with their timecodes
	@Test
	public void playsFileOnDemand() throws Exception
	{
		host.file("sample.mp4", 100);
		PacketsMediaReader.PACKETS.clear();
		PacketsMediaReader.PACKETS.add(packet(9, 0, 300, 0x17));
		PacketsMediaReader.PACKETS.add(packet(8, 0, 20, 0xAF));
		PacketsMediaReader.PACKETS.add(packet(8, 23, 20, 0xAF));
		PacketsMediaReader.PACKETS.add(packet(9, 40, 50, 0x27));
		PacketsMediaReader.PACKETS.add(packet(8, 46, 20, 0xAF));

		Client client = host.client(null);
		IMediaStream stream = host.createStream(client);
		assertTrue(stream.getPlayer() instanceof MediaStreamFilePlay);
		host.play(client, stream, "sample.mp4");
		assertEquals("sample.mp4", stream.getName());

		// MediaStreamFilePlay.java:81: the URL is built on URLUtils.pathToFileURL, whose scheme is hidden
		// (URLUtils.java:22), so setName adds no node; the node it would add:
		Playlist playlist = ((MediaStreamFilePlay)stream.getPlayer()).getPlaylist();
		assertEquals(0, playlist.size());
		PlaylistNode node = node("sample");
		node.setURL(new File(host.content, "sample.mp4").toURI().toURL());
		playlist.add(node);

		List<Message> out = StreamsTestHost.output(client);
		assertTrue(PacketsMediaReader.opened.contains(new File(host.content, "sample.mp4").getPath()));
		String media = "";
		for (Message m : out)
		{
			assertEquals(stream.getSrc(), m.streamId);
			if ((m.type == 8 || m.type == 9) && m.body.length > 0)
				media += m.type + "@" + m.timecode + ":" + m.body.length + " ";
		}
		assertEquals("9@0:300 8@0:20 8@23:20 9@40:50 8@46:20 ", media);
		// play start statuses first; at the end of the file onPlayStatus (18) and the stop status (20)
		assertEquals(20, out.get(0).type);
		assertEquals(18, out.get(out.size() - 2).type);
		assertEquals(20, out.get(out.size() - 1).type);
	}

	// a stream property the application holds as null is copied to each new stream (MediaStream.init)
	@Test
	public void nullStreamPropertyIsCopied() throws Exception
	{
		host.appInstance.getStreamProperties().setProperty("nullProp", null);
		try
		{
			IMediaStream stream = host.createStream(host.client(null));
			assertTrue(stream.getProperties().containsKey("nullProp"));
		}
		finally
		{
			host.appInstance.getStreamProperties().remove("nullProp");
		}
	}

	static PlaylistNode node(String name)
	{
		PlaylistNode node = new PlaylistNode();
		node.setName(name);
		node.setStreamExt("mp4");
		node.setPlayStart(-2.0);
		node.setPlayLen(-1.0);
		node.setPlayReset(1);
		return node;
	}

	// a name with no file: the reader does not open, the client gets the stream-not-found status once
	// and the node is finished, no media
	@Test
	public void missingFileSendsNotFound() throws Exception
	{
		Client client = host.client(null);
		IMediaStream stream = host.createStream(client);
		host.play(client, stream, "nofile.mp4");
		((MediaStreamFilePlay)stream.getPlayer()).getPlaylist().add(node("nofile"));
		StreamsTestHost.functions(client);
		List<Message> out = StreamsTestHost.output(client);
		assertTrue(PacketsMediaReader.opened.contains(new File(host.content, "nofile.mp4").getPath()));
		for (Message m : out)
			assertEquals(0, m.body.length);
		List<Message> status = StreamsTestHost.functions(client);
		assertEquals(1, status.size());
		assertEquals(20, status.get(0).type);
		assertEquals(stream.getSrc(), status.get(0).streamId);
		StreamsTestHost.output(client);
		assertEquals(0, StreamsTestHost.functions(client).size());
	}

	// ModuleCore.getStreamLength of an array of names: each name goes to the reader of the default extension (whose
	// name is hidden, ModuleCore.java:1239) with the stream set on it, and each length comes back in the result
	@Test
	public void streamLengthsOfNames() throws Exception
	{
		PacketsMediaReader.PACKETS.clear();
		PacketsMediaReader.PACKETS.add(packet(8, 2500, 20, 0xAF));
		AMFDataMixedArray names = new AMFDataMixedArray();
		names.put("0", "sample");
		names.put("1", "other");
		AMFDataList params = new AMFDataList();
		params.add("getStreamLength");
		params.add(1.0);
		params.add(new AMFDataItem());
		params.add(names);
		Client client = host.client(null);
		host.reader("", PacketsMediaReader.class);
		try
		{
			ModuleCore.getStreamLength(client, new RequestFunction(), params);
		}
		finally
		{
			host.vhost.getMediaReaders().getMediaReaderDefs().remove("");
		}
		List<Message> result = StreamsTestHost.functions(client);
		assertEquals("[2.5, 2.5]", new AMFDataList(result.get(0).body).get(3).toString());
		assertEquals("other", PacketsMediaReader.initStream.getName());
	}

	// a seek asked for while the seeker thread is still seeking is taken up: the cursor ends at the new target
	@Test
	public void seekDuringSeekTakesNewTarget() throws Exception
	{
		final CountDownLatch inSeek = new CountDownLatch(1);
		final CountDownLatch release = new CountDownLatch(1);
		PacketsMediaReader reader = new PacketsMediaReader()
		{
			public PlaylistSeekResult seek(long timecode, int seekStyle)
			{
				inSeek.countDown();
				try { release.await(); } catch (InterruptedException e) { }
				return null;
			}
		};
		PlaylistCursor cursor = new PlaylistCursor();
		PlaylistSeeker seeker = new PlaylistSeeker(host.createStream(host.client(null)), reader, cursor);
		seeker.seek(1000, 1);
		Thread t = new Thread(seeker);
		t.start();
		inSeek.await();
		seeker.seek(5000, 1);
		release.countDown();
		t.join(5000);
		assertEquals(5000, cursor.getSeekReqLocation());
	}
}
