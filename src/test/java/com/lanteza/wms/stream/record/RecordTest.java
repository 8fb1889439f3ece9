/*
 * Tests that publishing on the "record" stream type creates a media writer. The host ties Writer
 * to "mp4", and the client publishes "rec1". The test sets the extension and feeds three media
 * messages. It then checks the writer that was made, its parent and item, the codec ids taken from
 * the first bytes, and the output file path. Writer only records what the writer factory and
 * receiver ask of it and ignores the writes, and the record is reset in finally whatever the
 * assertions do.
 */
package com.lanteza.wms.stream.record;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;
import com.lanteza.wms.stream.MediaWriterItem;
import com.lanteza.wms.stream.StreamsTestHost;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class RecordTest
{
	static StreamsTestHost host;

	/** Records what the record receiver asks of its media writer. */
	public static class Writer implements IMediaWriter
	{
		/**
		 * One entry for each Writer constructed in this class; the test expects exactly one, so
		 * any other writer made here would break it.
		 */
		static List<Writer> made = new ArrayList<Writer>();
		MediaWriterItem item;
		IMediaStream parent;
		boolean versionFile;
		boolean waitForVideoKeyFrame;

		public Writer()
		{
			made.add(this);
		}

		public void setMediaWriterItem(MediaWriterItem mediaWriterItem)
		{
			item = mediaWriterItem;
		}

		public void setParent(IMediaStream stream)
		{
			parent = stream;
		}

		/**
		 * Writes are dropped; the test checks only that the writer was created and how it was set
		 * up.
		 */
		public void writePackets(List audioPackets, List videoPackets, List dataPackets, List audioTimecodes, List videoTimecodes, List dataTimecodes, List extraPackets, boolean newFile, boolean flush)
		{
		}

		public long getDuration()
		{
			return 0;
		}

		public void putMetaData(String key, AMFData data)
		{
		}

		public void setVersionFile(boolean versionFile)
		{
			this.versionFile = versionFile;
		}

		public void setWaitForVideoKeyFrame(boolean waitForVideoKeyFrame)
		{
			this.waitForVideoKeyFrame = waitForVideoKeyFrame;
		}
	}

	@BeforeClass
	public static void start() throws Exception
	{
		host = new StreamsTestHost();
		// With "mp4" tied to Writer, a record with that extension gets a Writer as its media
		// writer.
		host.writer("mp4", Writer.class);
	}

	@AfterClass
	public static void stop()
	{
		host.close();
	}

	// A client publishes on a record stream (MediaStreamRecord); its first media message makes the
	// RecordReceiver create the stream's media writer (MediaWriterFactory over the vhost's writer list)
	@Test
	public void recordReceiverMakesTheMediaWriter() throws Exception
	{
		Client client = host.client("record");
		IMediaStream stream = host.createStream(client);
		assertTrue(stream instanceof MediaStreamRecord);
		host.publish(client, stream, "rec1", "record");
		assertSame(stream, host.appInstance.getStreams().getStream("rec1"));
		// ModuleCore.java:189: the default extension is hidden; the one it would set:
		stream.setExt("mp4");
		try
		{
			received(stream);
		}
		finally
		{
			// ending the publish (also at the vhost's shutdown) would wait for the record writer for ever
			// (RecordReceiver.java:678, behind the stop at MediaStreamRecordWriter.java:58), so the test
			// drops what was recorded
			((MediaStreamRecord)stream).resetRecord();
		}
	}

	/**
	 * Kept separate so that the caller's finally can reset the record even when an assertion
	 * fails.
	 */
	private void received(IMediaStream stream)
	{
		StreamsTestHost.receive(stream, 9, 0, new byte[] { 0x17, 0, 0, 0, 0, 1 });
		StreamsTestHost.receive(stream, 8, 0, new byte[] { (byte)0xAF, 1, 2 });
		StreamsTestHost.receive(stream, 8, 23, new byte[] { (byte)0xAF, 1, 3 });
		// Three messages give one writer: it is made once, and later messages reuse it.
		assertEquals(1, Writer.made.size());
		Writer writer = Writer.made.get(0);
		assertSame(stream, writer.parent);
		assertEquals("mp4", writer.item.getName());
		// The codec ids come from the first bytes: 7 is the low nibble of 0x17 (AVC video) and 10
		// is the high nibble of 0xAF (AAC audio).
		assertEquals(7, stream.getPublishVideoCodecId());
		assertEquals(10, stream.getPublishAudioCodecId());
		// the file the writer writes to
		assertEquals(new File(host.content, "rec1.mp4").getPath(), stream.getStreamFileForWrite().getPath());
		// after 5 seconds of media the receiver hands its chunk to MediaStreamRecordWriter, whose run stops
		// at MediaStreamRecordWriter.java:58 (all its map keys are hidden, "")
	}
}
