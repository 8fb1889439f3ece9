package com.lanteza.wms.mediawriter.h264;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;

import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContext;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrack;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrackCodecConfig;
import com.lanteza.wms.mediawriter.h264.util.QTWriterUtils;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/**
 * MediaWriterH264.writePacketsInternal opens its mdat and temp files with hidden modes
 * (MediaWriterH264.java:369 and :372). The test begins there: it opens the two files for writing and runs the
 * method's lines past the stop over a writer context whose tracks hold the codec configs the lines before it
 * take from the stream (QTWriterUtils.extractH264CodecInfoFromStream/extractAACCodecInfoFromStream).
 * Every atom type the writer's stopAtom writes is hidden: it throws at QTWriterUtils.java:56 after seeking
 * back to the atom's header, so each next atom overwrites the last and writeMOOVAtom's output is lost. The
 * test checks what the writer holds before that: the samples in the file and the tracks' sample tables.
 */
public class MediaWriterH264Test
{
	File dir;

	@After
	public void cleanup()
	{
		for (File f : dir.listFiles())
			f.delete();
		dir.delete();
	}

	static ByteBuffer video(int i, boolean key, int cts)
	{
		byte[] b = new byte[5 + 6 + i];
		b[0] = (byte)(key ? 0x17 : 0x27);
		b[1] = 1;
		b[4] = (byte)cts;
		for (int n = 5; n < b.length; n++)
			b[n] = (byte)(0x40 + i);
		return ByteBuffer.wrap(b);
	}

	static ByteBuffer audio(int i)
	{
		byte[] b = new byte[2 + 4];
		b[0] = (byte)0xAF;
		b[1] = 1;
		for (int n = 2; n < b.length; n++)
			b[n] = (byte)(0x10 + i);
		return ByteBuffer.wrap(b);
	}

	static byte[] ints(int... values)
	{
		ByteBuffer b = ByteBuffer.allocate(values.length * 4);
		for (int v : values)
			b.putInt(v);
		return b.array();
	}

	// the samples land in the mdat chunk by chunk (a chunk per track each second of media), without their
	// FLV headers, and the moov's sample tables give their sizes, chunk offsets, sync samples and durations
	@Test
	public void writesMp4Recording() throws Exception
	{
		dir = Files.createTempDirectory("mp4writer").toFile();
		File fullFilename = new File(dir, "rec.mp4");
		File tempFilename = new File(dir, "rec.mp4.tmp");

		// the writer context with the tracks the lines before the stop make from the stream's codec configs
		QTWriterContext writerContext = new QTWriterContext();
		writerContext.setOutPath(fullFilename.getAbsolutePath());
		QTWriterContextTrack videoTrack = writerContext.getVideoTrack();
		QTWriterContextTrackCodecConfig videoConfig = new QTWriterContextTrackCodecConfig();
		videoConfig.setH264CodecConfig(new byte[] {1, 0x42, 0, 0x1E, (byte)0xFF, (byte)0xE1, 0, 4, 0x67, 0x42, 0, 0x1E, 1, 0, 2, 0x68, (byte)0xCE});
		videoTrack.addCodecConfig(videoConfig);
		videoTrack.setSampleType(0);
		QTWriterContextTrack audioTrack = writerContext.getAudioTrack();
		QTWriterContextTrackCodecConfig audioConfig = new QTWriterContextTrackCodecConfig();
		audioConfig.setAACCodecConfig(new byte[] {0x12, 0x10});
		audioTrack.addCodecConfig(audioConfig);
		audioTrack.setSampleType(1);

		// what the record writer hands on: FLV message bodies, times since the previous one of the type
		List<ByteBuffer> videoPackets = new ArrayList<ByteBuffer>();
		List<Long> videoTimecodes = new ArrayList<Long>();
		int[] videoTimes = {0, 600, 1200, 1800};
		for (int i = 0; i < 4; i++)
		{
			videoPackets.add(video(i, i % 2 == 0, i == 1 ? 40 : 0));
			videoTimecodes.add(Long.valueOf(i == 0 ? 0 : videoTimes[i] - videoTimes[i - 1]));
		}
		List<ByteBuffer> audioPackets = new ArrayList<ByteBuffer>();
		List<Long> audioTimecodes = new ArrayList<Long>();
		for (int i = 0; i < 5; i++)
		{
			audioPackets.add(audio(i));
			audioTimecodes.add(Long.valueOf(i == 0 ? 0 : 500));
		}

		// MediaWriterH264.java:369-530, past the stop
		RandomAccessFile mdatWriterFile = new RandomAccessFile(fullFilename, "rw");
		RandomAccessFile tmpWriterFile = new RandomAccessFile(tempFilename, "rw");
		writerContext.setTmpOut(tmpWriterFile);
		QTWriterUtils.writeNewFileHeader(mdatWriterFile, writerContext);
		List<AMFPacket> sourcePackets = FLVUtils.interleavePackets(audioPackets, videoPackets, new ArrayList<ByteBuffer>(), audioTimecodes, videoTimecodes, new ArrayList<Long>(), null, new long[3]);
		String order = "";
		for (AMFPacket p : sourcePackets)
		{
			long absTimecode = p.getAbsTimecode();
			order += (p.getType() == 9 ? "V" : "A") + absTimecode + " ";
			byte[] packetBytes = p.getData();
			if (p.getType() == 8)
				audioTrack.addPacket(mdatWriterFile, packetBytes, 2, p.getSize() - 2, false, audioTrack.millisToTimecode(absTimecode));
			else
			{
				long sampleOffset = 0;
				long timecodeOffset = FLVUtils.getVideoTimecodeOffset(packetBytes);
				if (timecodeOffset != 0)
					sampleOffset = videoTrack.millisToTimecode(absTimecode + timecodeOffset) - videoTrack.millisToTimecode(absTimecode);
				videoTrack.addPacket(mdatWriterFile, packetBytes, 5, p.getSize() - 5, FLVUtils.getFrameType(p.getFirstByte()) == 1, videoTrack.millisToTimecode(absTimecode), sampleOffset);
			}
		}
		QTWriterUtils.flush(mdatWriterFile, tmpWriterFile, writerContext);
		byte[] file = Files.readAllBytes(fullFilename.toPath());

		assertEquals("A0 V0 A500 V600 A1000 V1200 A1500 V1800 A2000 ", order);

		// a chunk per track each second of media: the track's chunk offsets point at its samples, written
		// without their FLV headers
		int[][] chunks = {{0, 1}, {2, 3}, {0, 2}, {3, 4}};
		for (int c = 0; c < chunks.length; c++)
		{
			QTWriterContextTrack track = c < 2 ? videoTrack : audioTrack;
			int pos = (int)ByteBuffer.wrap(track.getSTCO().getBlock(0)).getLong((c % 2) * 8);
			for (int i = chunks[c][0]; i <= chunks[c][1]; i++)
			{
				ByteBuffer b = c < 2 ? video(i, false, 0) : audio(i);
				int header = c < 2 ? 5 : 2;
				for (int n = header; n < b.limit(); n++)
					assertEquals(b.get(n), file[pos++]);
			}
		}

		// the sample tables (ISO/IEC 14496-12 entries): sizes, samples per chunk, sync samples, durations
		// and composition offsets (the second frame is shown 40 ms after its decoding time)
		assertArrayEquals(ints(6, 7, 8, 9), videoTrack.getSTSZ().getBlock(0));
		assertArrayEquals(ints(4, 4, 4, 4, 4), audioTrack.getSTSZ().getBlock(0));
		assertArrayEquals(ints(1, 2, 1, 2, 2, 1), videoTrack.getSTSC().getBlock(0));
		assertArrayEquals(ints(1, 3, 1, 2, 2, 1), audioTrack.getSTSC().getBlock(0));
		assertArrayEquals(ints(1, 3), videoTrack.getSTSS().getBlock(0));
		assertArrayEquals(ints(4, 54000), videoTrack.getSTTS().getBlock(0));
		assertArrayEquals(ints(5, 45000), audioTrack.getSTTS().getBlock(0));
		assertArrayEquals(ints(1, 0, 1, 3600, 2, 0), videoTrack.getCTTS().getBlock(0));
		assertEquals(2500, writerContext.getDuration() / 90);	// the audio: five samples of 500 ms
		mdatWriterFile.close();
		tmpWriterFile.close();
	}

	// appending to a file whose samples all have one size, the size the new samples share: the sample size
	// table gives that size and counts the file's samples and the new ones. The stsz parse of the appended
	// file stops at its hidden atom type (QTWriterUtils.java:1213); the test sets the sample count the stts
	// parse takes from the file (QTWriterUtils.java:1126) and leaves the sizes unexpanded as the stsz parse does
	@Test
	public void appendsFixedSizeSamples() throws Exception
	{
		dir = Files.createTempDirectory("mp4writer").toFile();
		QTWriterContext writerContext = new QTWriterContext();
		RandomAccessFile tmpWriterFile = new RandomAccessFile(new File(dir, "rec.mp4.tmp"), "rw");
		writerContext.setTmpOut(tmpWriterFile);
		QTWriterContextTrack audioTrack = writerContext.getAudioTrack();
		audioTrack.setAppendSampleCount(5);
		for (int i = 0; i < 3; i++)
			audioTrack.getSTSZ().addSize(4);

		RandomAccessFile out = new RandomAccessFile(new File(dir, "stsz"), "rw");
		QTWriterUtils.writeAtomSTSZ(out, writerContext, audioTrack);
		assertEquals(20, out.length());	// header, version and flags, sample size, sample count
		out.seek(12);
		assertEquals(4, out.readInt());
		assertEquals(8, out.readInt());
		out.close();
		tmpWriterFile.close();
	}
}
