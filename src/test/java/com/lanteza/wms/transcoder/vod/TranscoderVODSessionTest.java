package com.lanteza.wms.transcoder.vod;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * File transcoding as the HDS file reader reaches it: HTTPStreamerSanJoseIndex.indexPlaylist asks
 * TranscoderVODSession.getTranscoderSession for the media list, MediaReaderH264SanJose.fillChunkTranscode hands each
 * chunk's packets to transcode(bitrate, packets). The rendition property that carries the transcoder settings has a
 * hidden name (TranscoderVODSession:45), so the session is built here as its lines 56-64 build it; the settings'
 * JSON keys and codec name are hidden too (TranscoderVODDestination:720-742), so the codec stays -1 and no frame is
 * transcoded.
 */
public class TranscoderVODSessionTest
{
	private static AMFPacket video(byte[] data, long tc)
	{
		AMFPacket p = new AMFPacket(9, 1, data.length);
		p.setDataBuffer(data);
		p.setAbsTimecode(tc);
		return p;
	}

	@Test
	public void chunkPacketsReachTheRenditionsDestination() throws Exception
	{
		MediaList mediaList = new MediaList();
		MediaListSegment segment = new MediaListSegment();
		mediaList.addSegment(segment);
		MediaListRendition rendition = new MediaListRendition();
		rendition.setName("mp4:sample.mp4");
		rendition.setType(9);
		rendition.setBitrateTotal(800000);
		rendition.getProperties(true).setProperty("videoCodecId", "avc1");
		segment.addRendition(rendition);
		// a media list without transcoder settings leaves the index without a session: chunks are read from the file
		assertNull(TranscoderVODSession.getTranscoderSession(mediaList, "live/_definst_/sample"));

		TranscoderVODSession session = new TranscoderVODSession();
		session.setContextStr("live/_definst_/sample");
		TranscoderVODDestination destination = session.addDestination(rendition.getBitrateTotal() + "");
		destination.setRendition(rendition);
		destination.setTranscoderData("{}");
		assertSame(destination, session.getDestination("800000"));
		assertSame(session, destination.getSession());
		assertEquals("live/_definst_/sample800000", destination.getContextStr());

		byte[] config = {0x17, 0, 0, 0, 0, 1, 0x42, (byte)0xc0, 0x1e, (byte)0xff, (byte)0xe1, 0, 4, 0x67, 0x42, (byte)0xc0, 0x1e, 1, 0, 4, 0x68, (byte)0xce, 0x3c, (byte)0x80};
		byte[] frame = {0x17, 1, 0, 0, 0, 0, 0, 0, 2, 0x65, 0};
		List<AMFPacket> packets = new ArrayList<AMFPacket>();
		packets.add(video(config.clone(), 0));
		packets.add(video(frame.clone(), 0));
		session.transcode("800000", packets);
		session.transcode("400000", packets);
		assertArrayEquals(config, packets.get(0).getData());
		assertArrayEquals(frame, packets.get(1).getData());
	}
}
