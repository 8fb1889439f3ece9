package com.lanteza.wms.mediareader.h264;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.OpenedDirectRandomAccessReader;
import com.lanteza.util.FastIntBuffer;
import com.lanteza.util.FastIntDirect;
import com.lanteza.util.FastLongBuffer;
import com.lanteza.util.FastLongDirect;
import com.lanteza.util.IFastIntBuffer;
import com.lanteza.util.IFastLongBuffer;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.HTTPStreamerSanJoseIndexItem;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.HTTPStreamerSanJoseIndexItemH264;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.MediaReaderH264SanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamingSanJoseBlock;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;
import com.lanteza.wms.mediareader.h264.atom.QTAtom;
import com.lanteza.wms.mediareader.h264.atom.QTAtommdia;
import com.lanteza.wms.mediareader.h264.atom.QTAtomminf;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTMediaContainer;
import com.lanteza.wms.stream.FastPlaySettings;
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
 * MediaReaderH264 made by MediaReaderFactory and opened the way PlaylistPlayer.openNodeReader does.
 * Stops: the default random access reader class is hidden (MediaReaderH264.java:103), so the file reader of
 * com.lanteza.io is named there; QTUtils.readAtomHeader decodes atom types with a hidden charset
 * (QTUtils.java:96) and every atom type it compares is hidden (moov at QTUtils.java:169), so open() parses
 * nothing. Past those the container is built from the file's sample tables with the calls QTUtils'
 * branches make (FastIntDirect/FastLongDirect over the table bytes, ISO/IEC 14496-12). The video sample
 * type check is hidden (QTAtomstbl.java:94), so getVideoTrack finds no track and the cursors of
 * MediaReaderH264.java:271 and :2490 get the video track from the test.
 */
public class MediaReaderH264Test
{
	static StreamsTestHost host;
	static IMediaStream stream;

	// video: V0 at 0 (key), V1 at 40, V2 at 80, V3 at 130 (key); stts (2 x 40) (2 x 50); chunks [V0] [V1 V2 V3]
	static final int[] VIDEO_SIZES = {30, 20, 22, 28};
	static final long[] VIDEO_TIMES = {0, 40, 80, 130};
	static final int[] VIDEO_CTTS = {40, 80, 40, 40};
	// audio: six AAC frames of 1024 samples at 44100 Hz, 10 bytes each, two to a chunk
	static final int AUDIO_SIZE = 10;
	static final int AUDIO_COUNT = 6;
	static final byte[] AAC_CONFIG = {0x12, 0x10};

	static long[] videoOffsets = new long[4];
	static long tablesPos;
	static long[] audioOffsets = new long[AUDIO_COUNT];
	static byte[] file;

	@BeforeClass
	public static void start() throws Exception
	{
		host = new StreamsTestHost();
		host.reader("mp4", com.lanteza.wms.mediareader.h264.MediaReaderH264.class);
		host.reader("mp4hds", MediaReaderH264SanJose.class).setFileExtension("mp4");
		stream = host.createStream(host.client(null));

		// ftyp, then mdat: [V0] [A0 A1] [V1 V2 V3] [A2 A3] [A4 A5]
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(box("ftyp", "isom\0\0\2\0isomavc1".getBytes("ISO-8859-1")));
		ByteArrayOutputStream mdat = new ByteArrayOutputStream();
		int base = out.size() + 8;
		int[][] layout = {{9, 0}, {8, 0}, {8, 1}, {9, 1}, {9, 2}, {9, 3}, {8, 2}, {8, 3}, {8, 4}, {8, 5}};
		for (int[] s : layout)
		{
			if (s[0] == 9)
			{
				videoOffsets[s[1]] = base + mdat.size();
				mdat.write(videoSample(s[1]));
			}
			else
			{
				audioOffsets[s[1]] = base + mdat.size();
				mdat.write(audioSample(s[1]));
			}
		}
		out.write(box("mdat", mdat.toByteArray()));
		// the video's sample sizes and sync samples, read from the file in blocks below
		tablesPos = out.size() + 8;
		out.write(box("free", table(VIDEO_SIZES[0], VIDEO_SIZES[1], VIDEO_SIZES[2], VIDEO_SIZES[3], 1, 4)));
		file = out.toByteArray();
		FileOutputStream f = new FileOutputStream(host.content.getPath() + "/movie.mp4");
		f.write(file);
		f.close();
	}

	@AfterClass
	public static void stop()
	{
		host.close();
	}

	static byte[] box(String type, byte[] body) throws Exception
	{
		ByteBuffer b = ByteBuffer.allocate(8 + body.length);
		b.putInt(8 + body.length).put(type.getBytes("ISO-8859-1")).put(body);
		return b.array();
	}

	// one length-prefixed NAL unit: IDR slice for key frames, non-IDR otherwise
	static byte[] videoSample(int i)
	{
		byte[] s = new byte[VIDEO_SIZES[i]];
		ByteBuffer.wrap(s).putInt(s.length - 4);
		s[4] = (byte)(i == 0 || i == 3 ? 0x65 : 0x41);
		for (int b = 5; b < s.length; b++)
			s[b] = (byte)(0x10 * (i + 1) + b);
		return s;
	}

	static byte[] audioSample(int i)
	{
		byte[] s = new byte[AUDIO_SIZE];
		s[0] = 0x21;
		for (int b = 1; b < s.length; b++)
			s[b] = (byte)(0x80 + 0x10 * i + b);
		return s;
	}

	static byte[] table(int... values)
	{
		ByteBuffer b = ByteBuffer.allocate(values.length * 4);
		for (int v : values)
			b.putInt(v);
		return b.array();
	}

	// the in-memory branches of QTUtils.parseAtomstbl
	static IFastIntBuffer ints(int entrySize, byte[] data)
	{
		IFastIntBuffer b = new FastIntDirect();
		b.setEntrySize(entrySize);
		b.setDataSize(4);
		b.setData(data);
		return b;
	}

	// the branch for tables larger than the index buffer: read from the file in blocks (here of 8 bytes)
	static <T extends IFastLongBuffer> T fromFile(T b, IRandomAccessReader reader, long pos, int count)
	{
		b.setEntrySize(4);
		b.setDataSize(4);
		b.setBufferSize(8);
		b.setRandomAccessReader(reader);
		b.setRandomAccessReaderStartPos(pos);
		b.setTotalSize(count * 4);
		b.allocateBuffer();
		return b;
	}

	static IFastLongBuffer longs(int entrySize, byte[] data)
	{
		IFastLongBuffer b = new FastLongDirect();
		b.setEntrySize(entrySize);
		b.setDataSize(entrySize);
		b.setData(data);
		return b;
	}

	static QTAtomtrak trak(QTAtommoov moov, int trackId, String minfType, String sampleType, long timescale, long duration, QTAtomstbl stbl)
	{
		QTAtom hdr = new QTAtom(QTAtom.ATOM_UNKNOWN, 0, 8, 8);
		QTAtomtrak trak = new QTAtomtrak(hdr);
		QTAtommdia mdia = new QTAtommdia(hdr);
		mdia.setTimescale(timescale);
		mdia.setDuration(duration);
		QTAtomminf minf = new QTAtomminf(hdr);
		minf.setMinfType(minfType);
		stbl.addDataType(sampleType);
		minf.setStblAtom(stbl);
		mdia.setMinfAtom(minf);
		trak.setMdiaAtom(mdia);
		trak.setTrackId(trackId);
		moov.putTrack(trackId, trak);
		moov.addTrak(trak);
		return trak;
	}

	static QTAtomtrak videoTrak;

	static QTMediaContainer container(IRandomAccessReader indexFile)
	{
		QTAtom hdr = new QTAtom(QTAtom.ATOM_UNKNOWN, 0, 8, 8);
		QTMediaContainer mc = new QTMediaContainer(QTAtom.ATOM_UNKNOWN, 0, file.length, 0);
		QTAtommoov moov = new QTAtommoov(hdr);

		QTAtomstbl v = new QTAtomstbl(hdr);
		v.setTimeToSample(ints(8, table(2, 40, 2, 50)));
		IFastLongBuffer syncSamples = fromFile(new FastLongBuffer(), indexFile, tablesPos + 16, 2);
		syncSamples.generateIndex();
		v.setSyncSamples(syncSamples);
		v.setSampleToChunk(ints(12, table(1, 1, 1, 2, 3, 1)));
		v.setChunkOffsets(longs(8, ByteBuffer.allocate(16).putLong(videoOffsets[0]).putLong(videoOffsets[1]).array()));
		v.setSampleSizes(fromFile(new FastIntBuffer(), indexFile, tablesPos, 4));
		v.setCttsValues(ints(8, table(1, 40, 1, 80, 2, 40)));
		videoTrak = trak(moov, 1, QTAtommoov.MINFTYPES_VIDEO[0], "avc1", 1000, 180, v);

		QTAtomstbl a = new QTAtomstbl(hdr);
		a.setTimeToSample(ints(8, table(AUDIO_COUNT, 1024)));
		a.setSampleToChunk(ints(12, table(1, 2, 1)));
		a.setChunkOffsets(longs(4, table((int)audioOffsets[0], (int)audioOffsets[2], (int)audioOffsets[4])));
		a.setSampleSize(AUDIO_SIZE);
		ESDSData esds = new ESDSData();
		esds.specData = AAC_CONFIG;
		a.addESDSData(esds);
		trak(moov, 2, QTAtommoov.MINFTYPES_AUDIO[0], "mp4a", 44100, AUDIO_COUNT * 1024, a);

		mc.setMoovAtom(moov);
		return mc;
	}

	static MediaReaderH264 open(String name)
	{
		return open("mp4", name);
	}

	static MediaReaderH264 open(String ext, String name)
	{
		MediaReaderH264 reader = (MediaReaderH264)MediaReaderFactory.getInstance(host.appInstance, host.vhost.getMediaReaders(), ext);
		reader.randomAccessReaderClass = OpenedDirectRandomAccessReader.class.getName();
		String storagePath = host.appInstance.getStreamStoragePath();
		reader.init(host.appInstance, stream, ext, storagePath, name);
		reader.open(storagePath, name);
		assertFalse(reader.isOpen());	// the atom parse stops at QTUtils.java:96

		// past the stops: MediaReaderH264.java:255 and :264-276, and :2490 for the read ahead
		reader.container = container(reader.metaFileStream);
		QTAtommoov moov = reader.container.getMoovAtom();
		assertNull(moov.getVideoTrack(0));
		reader.cursor = new H264Cursor(videoTrak, moov.getAudioTrack(0), moov.getDataTrack(0), reader.cursorType);
		reader.cursorReadAhead = new H264Cursor(videoTrak, moov.getAudioTrack(0), moov.getDataTrack(0));
		reader.videoSampleCount = reader.cursor.getVideoSampleCount();
		reader.audioSampleCount = reader.cursor.getAudioSampleCount();
		reader.readMetadata();
		return reader;
	}

	static List<AMFPacket> read(MediaReaderH264 reader, long maxTC)
	{
		PlaylistCursor cursor = new PlaylistCursor();
		cursor.getWriteControl().setMaxTC(maxTC);
		List<AMFPacket> packets = new ArrayList<AMFPacket>();
		reader.writePackets(packets, cursor, cursor.getWriteControl(), cursor.getWriteResults(), new long[8], null);
		return packets;
	}

	static void assertPayload(byte[] expected, AMFPacket p, int headerSize)
	{
		assertEquals(expected.length + headerSize, p.getSize());
		for (int b = 0; b < expected.length; b++)
			assertEquals(expected[b], p.getData()[headerSize + b]);
	}

	// the samples come out in decoding time order (video before audio at equal times), each with the FLV
	// header of its codec: key/inter frame and composition offset for video, AAC raw after the AAC config
	@Test
	public void readsMp4Samples() throws Exception
	{
		MediaReaderH264 reader = open("movie");
		List<AMFPacket> packets = read(reader, 1000);

		String order = "";
		for (AMFPacket p : packets)
			order += (p.getType() == 9 ? "V" : "A") + p.getAbsTimecode() + " ";
		assertEquals("V0 A0 A0 A23 V40 A46 A69 V80 A92 A116 V130 ", order);

		assertEquals(0xAF, packets.get(1).getFirstByte());
		assertEquals(0, packets.get(1).getSecondByte());
		assertPayload(AAC_CONFIG, packets.get(1), 2);

		int v = 0;
		int a = 0;
		for (int i = 0; i < packets.size(); i++)
		{
			AMFPacket p = packets.get(i);
			if (i == 1)
				continue;
			byte[] d = p.getData();
			if (p.getType() == 9)
			{
				assertEquals(v == 0 || v == 3 ? 0x17 : 0x27, p.getFirstByte());
				assertEquals(1, d[1]);
				assertEquals(VIDEO_CTTS[v], ((d[2] & 0xFF) << 16) | ((d[3] & 0xFF) << 8) | (d[4] & 0xFF));
				assertPayload(videoSample(v), p, 5);
				v++;
			}
			else
			{
				assertEquals(0xAF, p.getFirstByte());
				assertEquals(1, d[1]);
				assertPayload(audioSample(a), p, 2);
				a++;
			}
		}
		assertEquals(4, v);
		assertEquals(AUDIO_COUNT, a);
		reader.close();
	}

	static HTTPStreamerSanJoseIndexItemH264 hdsItem(long startVideoSample, long lastVideoSample)
	{
		HTTPStreamerSanJoseIndexItemH264 item = new HTTPStreamerSanJoseIndexItemH264();
		item.setStopTimecode(180);
		item.setStartVideoSample(startVideoSample);
		item.setLastVideoSample(lastVideoSample);
		return item;
	}

	// the FLV tags of an HDS chunk: type and timecode of each
	static String order(LiveStreamPacketizerSanJoseChunk chunk)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (LiveStreamingSanJoseBlock block : chunk.getBlockList())
			out.write(block.getBuffer(), block.getOffset(), block.getLen());
		ByteBuffer tags = ByteBuffer.wrap(out.toByteArray());
		String order = "";
		for (int pos = 0; pos < tags.limit(); pos += 15 + (tags.getInt(pos) & 0xFFFFFF))
			order += (tags.get(pos) == 9 ? "V" : "A") + (tags.getInt(pos + 4) >>> 8) + " ";
		return order;
	}

	// an HDS chunk of a transcoded file ends before the next chunk's key frame V3; the audio ahead of it is in the chunk
	@Test
	public void sanJoseTranscodeChunkKeepsAudioBeforeClosingKeyFrame() throws Exception
	{
		MediaReaderH264SanJose reader = (MediaReaderH264SanJose)open("mp4hds", "movie");
		LiveStreamPacketizerSanJoseChunk chunk = new LiveStreamPacketizerSanJoseChunk(1);
		reader.fillChunkTranscode(new HTTPStreamerSanJoseIndexItem(null), hdsItem(0, 3), chunk);
		assertEquals("V0 A0 A0 A23 V40 A46 A69 V80 A92 A116 ", order(chunk));
		reader.close();
	}

	// the first HDS chunk asked for again after the last one: the audio sample at its key frame's time (A0) is in it
	@Test
	public void sanJoseChunkAskedAgainKeepsAudioAtItsKeyFrame() throws Exception
	{
		MediaReaderH264SanJose reader = (MediaReaderH264SanJose)open("mp4hds", "movie");
		reader.fillChunk(new HTTPStreamerSanJoseIndexItem(null), hdsItem(3, -1), new LiveStreamPacketizerSanJoseChunk(2));
		LiveStreamPacketizerSanJoseChunk chunk = new LiveStreamPacketizerSanJoseChunk(1);
		reader.fillChunk(new HTTPStreamerSanJoseIndexItem(null), hdsItem(0, 3), chunk);
		assertEquals("V0 A0 A0 A23 V40 A46 A69 V80 A92 A116 ", order(chunk));
		reader.close();
	}

	// chunks by time (index items of a file without key frames, no start sample) of a transcoded file: the first one
	// asked for again after the last one
	@Test
	public void sanJoseTranscodeChunkByTimeAskedAgain() throws Exception
	{
		MediaReaderH264SanJose reader = (MediaReaderH264SanJose)open("mp4hds", "movie");
		for (int i = 0; i < 2; i++)
		{
			LiveStreamPacketizerSanJoseChunk chunk = new LiveStreamPacketizerSanJoseChunk(1);
			reader.fillChunkTranscode(new HTTPStreamerSanJoseIndexItem(null), hdsItem(-1, -1), chunk);
			assertEquals("A0 A0 A23 A46 A69 A92 A116 ", order(chunk));
		}
		reader.close();
	}

	// seek styles: 1 the key frame at or before the time, 2 the one at or after, 3 the nearest; the audio
	// goes to the first sample not before the key frame, and playing goes on from there
	@Test
	public void seeksToKeyFrames() throws Exception
	{
		MediaReaderH264 reader = open("movie");

		PlaylistSeekResult before = reader.seek(85, 1);
		H264StreamPosition pos = (H264StreamPosition)before.getVideoStreamPos();
		assertEquals(0, pos.getVideoSample());
		assertEquals(0, pos.getAudioSample());
		assertEquals(0, before.getResultVideoTimecode());
		assertEquals(69, before.getResultTimecode());	// the earlier of A3 (69) and V2 (80) at 85 ms

		PlaylistSeekResult after = reader.seek(85, 2);
		pos = (H264StreamPosition)after.getVideoStreamPos();
		assertEquals(3, pos.getVideoSample());
		assertEquals(5, pos.getAudioSample());	// the last, none starts at or after 130 ms
		assertEquals(116, after.getResultVideoTimecode());

		assertEquals(3, ((H264StreamPosition)reader.seek(120, 3).getVideoStreamPos()).getVideoSample());
		assertEquals(0, ((H264StreamPosition)reader.seek(60, 3).getVideoStreamPos()).getVideoSample());

		reader.setStreamPosition(reader.seek(46, 1).getStreamPos());
		List<AMFPacket> packets = read(reader, 0);
		assertEquals(9, packets.get(packets.size() - 1).getType());
		assertPayload(videoSample(1), packets.get(packets.size() - 1), 5);
		reader.close();
	}

	// fast play backwards from the last key frame: the key frames come out in reverse, V3 then V0
	@Test
	public void fastPlaysInReverse() throws Exception
	{
		MediaReaderH264 reader = open("movie");
		reader.setStreamPosition(reader.seek(130, 1).getStreamPos());
		PlaylistCursor cursor = new PlaylistCursor();
		long[] stats = new long[8];
		FastPlaySettings settings = new FastPlaySettings(2.0, -1, 30.0);
		for (int i = 0; i < 2; i++)
			reader.writePackets(stream, new ByteArrayOutputStream(), new AMFObj(4, 0), new AMFObj(5, 0), new AMFObj(6, 0), cursor, cursor.getWriteControl(), cursor.getWriteResults(), stats, settings, false);
		assertEquals(2, stats[3]);
		assertEquals(0, reader.cursor.getVideoSample());
		reader.close();
	}
}
