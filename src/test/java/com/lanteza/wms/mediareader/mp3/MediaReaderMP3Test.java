package com.lanteza.wms.mediareader.mp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.io.OpenedDirectRandomAccessReader;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.mp3.model.idtags.ID3V2FrameAttachedPicture;
import com.lanteza.wms.media.mp3.model.idtags.ID3V2FrameComment;
import com.lanteza.wms.media.mp3.model.idtags.ID3V2FrameRecommendedBufferSize;
import com.lanteza.wms.media.mp3.model.idtags.ID3V2FrameSynchronizedText;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.StreamsTestHost;
import com.lanteza.wms.stream.file.PlaylistCursor;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * MediaReaderMP3 made by MediaReaderFactory from the vhost's reader list and opened the way
 * PlaylistPlayer.openNodeReader does. Its default random access reader class is hidden
 * (MediaReaderMP3.java:94); the tests begin past it with the file reader of com.lanteza.io.
 */
public class MediaReaderMP3Test
{
	static StreamsTestHost host;
	static IMediaStream stream;

	static final int FRAMES = 12;
	static final int FRAMESIZE = 417;	// MPEG-1 layer III, 128 kbit/s, 44100 Hz, no padding

	@BeforeClass
	public static void start() throws Exception
	{
		host = new StreamsTestHost();
		host.reader("mp3", MediaReaderMP3.class);
		stream = host.createStream(host.client(null));
	}

	@AfterClass
	public static void stop()
	{
		host.close();
	}

	static byte[] frame(int index)
	{
		byte[] f = new byte[FRAMESIZE];
		f[0] = (byte)0xFF;
		f[1] = (byte)0xFB;
		f[2] = (byte)0x90;
		f[3] = (byte)0x00;
		for (int i = 4; i < f.length; i++)
			f[i] = (byte)(index + 1);
		return f;
	}

	// ID3v2.3 text frame: id, size, flags, ISO-8859-1 encoding byte and the text
	static void textFrame(ByteArrayOutputStream out, String id, String text) throws Exception
	{
		byte[] t = text.getBytes("ISO-8859-1");
		out.write(id.getBytes("ISO-8859-1"));
		out.write(new byte[] {0, 0, 0, (byte)(t.length + 1), 0, 0, 0});
		out.write(t);
	}

	static void writeMp3(String name) throws Exception
	{
		ByteArrayOutputStream frames = new ByteArrayOutputStream();
		textFrame(frames, "TIT2", "Night Train");
		textFrame(frames, "TPE1", "The Band");
		byte[] tag = frames.toByteArray();
		FileOutputStream out = new FileOutputStream(host.content.getPath() + "/" + name + ".mp3");
		out.write(new byte[] {'I', 'D', '3', 3, 0, 0, 0, 0, (byte)(tag.length >> 7), (byte)(tag.length & 0x7F)});
		out.write(tag);
		for (int i = 0; i < FRAMES; i++)
			out.write(frame(i));
		out.close();
	}

	static MediaReaderMP3 open(String name)
	{
		MediaReaderMP3 reader = (MediaReaderMP3)MediaReaderFactory.getInstance(host.appInstance, host.vhost.getMediaReaders(), "mp3");
		reader.randomAccessReaderClass = OpenedDirectRandomAccessReader.class.getName();
		String storagePath = host.appInstance.getStreamStoragePath();
		reader.init(host.appInstance, stream, "mp3", storagePath, name);
		reader.open(storagePath, name);
		return reader;
	}

	static List<AMFPacket> read(MediaReaderMP3 reader, long maxTC)
	{
		PlaylistCursor cursor = new PlaylistCursor();
		cursor.getWriteControl().setMaxTC(maxTC);
		List<AMFPacket> packets = new ArrayList<AMFPacket>();
		reader.writePackets(packets, cursor, cursor.getWriteControl(), cursor.getWriteResults(), new long[8], null);
		return packets;
	}

	// the ID3v2 frames become onMetaData values under their frame ids, the frame count and rate give the
	// duration, and each MPEG audio frame goes out as one audio packet with its sync header and bytes
	@Test
	public void readsMp3WithId3Tags() throws Exception
	{
		writeMp3("song");
		MediaReaderMP3 reader = open("song");
		assertTrue(reader.isOpen());
		assertEquals(Math.round(1000.0 * 1152 * FRAMES / 44100), reader.getDuration());

		List metadata = reader.getMetadata();
		AMFDataObj tags = new AMFDataList(((ByteBuffer)metadata.get(0)).array()).getObject(1);
		assertEquals("Night Train", tags.getString("TIT2"));
		assertEquals("The Band", tags.getString("TPE1"));

		List<AMFPacket> packets = read(reader, 60);
		assertEquals(4, packets.size());	// 0, 26, 52 and 78, the first at or past 60
		for (int i = 0; i < packets.size(); i++)
		{
			AMFPacket p = packets.get(i);
			assertEquals(8, p.getType());
			assertEquals(1152 * 1000L * i / 44100, p.getAbsTimecode());
			assertEquals(2, p.getFirstByte() >> 4);
			byte[] expected = frame(i);
			assertEquals(FRAMESIZE + 1, p.getSize());
			for (int b = 0; b < FRAMESIZE; b++)
				assertEquals(expected[b], p.getData()[b + 1]);
		}
		reader.close();
	}

	// a seek lands on the frame header near the time asked (MP3Utils.decodeFirstChunkMP3 from the file
	// position the stream size gives); times past the end clamp to the end and 0 goes to the first frame
	@Test
	public void seeksToFrames() throws Exception
	{
		writeMp3("seek");
		MediaReaderMP3 reader = open("seek");
		long frameMillis = 1152 * 1000L / 44100;

		PlaylistSeekResult result = reader.seek(6 * frameMillis + 5, 1);
		assertNotNull(result);
		reader.setStreamPosition(result.getStreamPos());
		List<AMFPacket> packets = read(reader, 0);
		assertEquals(1, packets.size());
		byte[] data = packets.get(0).getData();
		assertEquals((byte)0xFF, data[1]);
		assertEquals((byte)0xFB, data[2]);
		int frameIndex = data[5] - 1;
		assertTrue("frame " + frameIndex, frameIndex >= 5 && frameIndex <= 7);

		result = reader.seek(0, 1);
		reader.setStreamPosition(result.getStreamPos());
		assertEquals(1, read(reader, 0).get(0).getData()[5]);

		result = reader.seek(100000, 1);
		reader.setStreamPosition(result.getStreamPos());
		assertEquals(0, read(reader, 0).size());
		reader.close();
	}

	// the packets' bytes are counted once in the sent-bytes counter
	@Test
	public void countsSentBytesOnce() throws Exception
	{
		writeMp3("count");
		MediaReaderMP3 reader = open("count");
		PlaylistCursor cursor = new PlaylistCursor();
		cursor.getWriteControl().setMaxTC(60);
		long[] stats = new long[8];
		reader.writePackets(new ArrayList<AMFPacket>(), cursor, cursor.getWriteControl(), cursor.getWriteResults(), stats, null);
		assertEquals(4, stats[1]);
		assertEquals(4 * (FRAMESIZE + 1), stats[0]);
		reader.close();
	}

	// frames written to the file after its end was read (a file still being written) are read on the next pass
	@Test
	public void readsFramesAppendedAfterOpen() throws Exception
	{
		writeMp3("growing");
		MediaReaderMP3 reader = open("growing");
		assertEquals(FRAMES, read(reader, Long.MAX_VALUE).size());
		FileOutputStream out = new FileOutputStream(host.content.getPath() + "/growing.mp3", true);
		for (int i = FRAMES; i < FRAMES + 3; i++)
			out.write(frame(i));
		out.close();
		List<AMFPacket> packets = read(reader, Long.MAX_VALUE);
		assertEquals(3, packets.size());
		assertEquals(FRAMES + 1, packets.get(0).getData()[5]);
		reader.close();
	}

	// bytes of a frame body: an Integer is one byte, a String its UTF-8 bytes
	static byte[] body(Object... parts) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (Object part : parts)
			out.write(part instanceof Integer ? new byte[] {(byte)(int)(Integer)part} : part instanceof String ? ((String)part).getBytes("UTF-8") : (byte[])part);
		return out.toByteArray();
	}

	// ID3v2 frame bodies read to their ends: the picture past a UTF-8 or UTF-16 description, the comment past a
	// UTF-8 one, the offset that closes a buffer-size body as the frame writes it, and the last time-stamped text
	// of a lyrics frame
	@Test
	public void readsId3FrameBodiesToTheirEnds() throws Exception
	{
		byte[] picture = {1, 2, 3, 4};
		byte[][] descriptions = {"Caf\u00e9\0".getBytes("UTF-8"), {(byte)0xFF, (byte)0xFE, 'a', 0, 'b', 0, 0, 0}};
		for (int i = 0; i < 2; i++)
		{
			byte[] b = body(3 - 2 * i, "image/png\0", 3, descriptions[i], picture);
			ID3V2FrameAttachedPicture apic = new ID3V2FrameAttachedPicture("APIC", 0);
			apic.deserializeBody(b, 0, b.length);
			assertArrayEquals(picture, apic.getPictureData());
		}

		byte[] c = body(3, descriptions[0], "text");
		ID3V2FrameComment comm = new ID3V2FrameComment("COMM", 0);
		comm.deserializeBody(c, 0, c.length);
		assertEquals("text", comm.getValue());

		ID3V2FrameRecommendedBufferSize rbuf = new ID3V2FrameRecommendedBufferSize("RBUF", 0);
		rbuf.setOffsetToNextTag(256);
		byte[] b = new byte[rbuf.getBodySize()];
		rbuf.serializeBody(b, 0);
		rbuf = new ID3V2FrameRecommendedBufferSize("RBUF", 0);
		rbuf.deserializeBody(b, 0, b.length);
		assertEquals(256, rbuf.getOffsetToNextTag());

		b = body(3, "eng", 2, 1, "la\0", new byte[] {0, 0, 3, (byte)0xE8}, "l\u00e9\0", new byte[] {0, 0, 7, (byte)0xD0});
		ID3V2FrameSynchronizedText sylt = new ID3V2FrameSynchronizedText("SYLT", 0);
		sylt.deserializeBody(b, 0, b.length);
		assertEquals(2, sylt.getContentDescriptors().size());
		assertEquals(2000, sylt.getContentDescriptors().get(1).getTimecode());
	}
}
