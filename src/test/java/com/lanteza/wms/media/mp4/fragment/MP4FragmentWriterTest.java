package com.lanteza.wms.media.mp4.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.parsers.atom.AtomBytesToTree;
import com.lanteza.wms.parsers.atom.AtomDetailParser;
import com.lanteza.wms.parsers.atom.AtomTreeToBytes;
import com.lanteza.wms.parsers.atom.IAtom;
import com.lanteza.wms.parsers.atom.TrunData;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * A Smooth Streaming fragment written as MediaReaderH264Smooth.writeFragment writes it (moof: mfhd,
 * traf: tfhd, trun, sdtp), then read back the way the DVR adapters do (AtomBytesToTree, AtomDetailParser,
 * AtomTreeToBytes). Stops: every atom type MP4FragmentWriter.stopAtom copies is hidden, so it throws at
 * MP4FragmentWriter.java:275 after writing the atom's size: the writeAtom* methods catch it and go on, the
 * writeStop* methods (traf at :416, moof at :296) end the fragment there. AtomBytesToTree.containsChildren
 * compares hidden types (AtomBytesToTree.java:67), so it reads every atom as a leaf.
 */
public class MP4FragmentWriterTest
{
	static class Sample implements IMP4MediaPacket
	{
		long timecode;
		long ctts;
		int frameType;
		PacketFragmentList data = new PacketFragmentList();

		Sample(long timecode, long ctts, int frameType, int size)
		{
			this.timecode = timecode;
			this.ctts = ctts;
			this.frameType = frameType;
			data.addPacketFragment(new PacketFragment(new byte[size], 0, size));
		}

		public int getSize()
		{
			return data.size();
		}

		public long getTimecode()
		{
			return timecode;
		}

		public long getCTTS()
		{
			return ctts;
		}

		public int getFrameType()
		{
			return frameType;
		}

		public PacketFragmentList getFragmentList()
		{
			return data;
		}
	}

	// the fragment's boxes carry the sequence number, track, and per sample the duration (to the next
	// sample, the last to the fragment's end), size, composition offset and dependency flags
	@Test
	public void writesAndParsesFragment()
	{
		MP4FragmentWriterContext context = new MP4FragmentWriterContext();
		MP4FragmentWriterMedia media = new MP4FragmentWriterMedia();
		media.packets.add(new Sample(20000000, 800000, 1, 1200));
		media.packets.add(new Sample(20400000, 0, 2, 300));
		media.packets.add(new Sample(20800000, 400000, 2, 250));
		media.startTimecode = 20000000;
		media.lastTimecode = 21333333;
		media.duration = media.lastTimecode - media.startTimecode;
		media.sequenceNumber = 51;
		media.trackId = 2;
		media.tfhdDefaultSampleFlags = 0x01010000;
		assertEquals(1750, MP4FragmentWriter.getMediaSize(media));

		byte[] fragmentData = new byte[MP4FragmentWriter.getFragmentSize(media, false)];
		int offset = 0;
		offset = MP4FragmentWriter.writeStartMOOF(fragmentData, offset, context);
		offset = MP4FragmentWriter.writeAtomMFHD(fragmentData, offset, context, media);
		int trafStart = offset;
		offset = MP4FragmentWriter.writeStartTRAF(fragmentData, offset, context);
		offset = MP4FragmentWriter.writeAtomTFHD(fragmentData, offset, context, media);
		offset = MP4FragmentWriter.writeAtomTRUN(fragmentData, offset, context, media);
		offset = MP4FragmentWriter.writeAtomSDTP(fragmentData, offset, context, media);
		assertEquals(8 + 16 + 8 + 20 + 16 + 3 * 12 + 12 + 3, offset);

		// the traf's and moof's headers stay as startAtom left them: parse the atoms on either side
		AtomBytesToTree parser = new AtomBytesToTree();
		IAtom mfhd = parser.bytesToAtoms(Arrays.copyOfRange(fragmentData, 8, trafStart)).getAtoms().get(0);
		assertEquals(51, AtomDetailParser.parseMfhdAtom(mfhd).sequence);

		byte[] trafBody = Arrays.copyOfRange(fragmentData, trafStart + 8, offset);
		IAtom traf = parser.bytesToAtoms(trafBody);
		List<IAtom> boxes = traf.getAtoms();
		assertEquals(3, boxes.size());
		assertEquals(2, AtomDetailParser.parseTfhdAtom(boxes.get(0)).trackId);

		TrunData trun = AtomDetailParser.parseTrunAtom(boxes.get(1));
		assertEquals(3, trun.records.size());
		long[][] expected = {{400000, 1200, 800000}, {400000, 300, 0}, {533333, 250, 400000}};
		for (int i = 0; i < 3; i++)
		{
			assertEquals(expected[i][0], trun.records.get(i).duration);
			assertEquals(expected[i][1], trun.records.get(i).size);
			assertEquals(expected[i][2], trun.records.get(i).ctts);
		}
		assertArrayEquals(new byte[] {36, 20, 20}, AtomDetailParser.parseSdtpAtom(boxes.get(2)).data);

		// the tree written back gives the same bytes
		assertArrayEquals(trafBody, new AtomTreeToBytes().toBytes(traf));
	}

	// the track and media headers are sized by their own versions, which may differ from the movie header's
	@Test
	public void headerSizesFollowTheirOwnVersion()
	{
		MP4FragmentWriterMedia media = new MP4FragmentWriterMedia();
		media.tkhdVersion = 1;
		media.mdhdVersion = 1;
		byte[] buffer = new byte[200];
		assertEquals(MP4FragmentWriter.getTKHDSize(media), MP4FragmentWriter.writeAtomTKHD(buffer, 0, new MP4FragmentWriterContext(), media));
		assertEquals(MP4FragmentWriter.getMDHDSize(media), MP4FragmentWriter.writeAtomMDHD(buffer, 0, new MP4FragmentWriterContext(), media));
	}
}
