package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRepeaterHolderSerialized;
import com.lanteza.wms.httpstreamer.model.HTTPTestServer;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.MediaStreamLive;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.vhost.VHost;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * HLS live: a published stream's packets go LiveReceiver → LiveStreamPacketizerRunner → the packetizer the vhost's
 * LiveStreamPacketizers list names (created by MediaStreamMap by class name) → MPEG-TS chunks and the chunk list that
 * HTTPStreamerAdapterCupertinoStreamer serves. Begins past LiveReceiver.java:352 (the packetizer list split by a
 * hidden separator) and the hidden config names of the packetizer and stream lists.
 */
public class LiveStreamPacketizerCupertinoTest
{
	private static final String VHOST = "httpHLSLive";
	private static final String PACKETIZER = "cupertinostreamingpacketizer";
	private static VHost vhost = null;
	private static IApplicationInstance appInstance = null;

	@BeforeClass
	public static void start() throws Exception
	{
		vhost = HTTPTestServer.startVHost(VHOST);
		vhost.getLiveStreamPacketizerList().getLiveStreamPacketizerDefs().put(PACKETIZER, new LiveStreamPacketizerItem(PACKETIZER, LiveStreamPacketizerCupertino.class.getName()));
		appInstance = HTTPTestServer.appInstance(vhost, "live");
	}

	@AfterClass
	public static void stop()
	{
		HTTPTestServer.stopVHost(VHOST);
	}

	private static LiveStreamPacketizerCupertino publish(String streamName, long durationMillis) throws Exception
	{
		final MediaStreamMap streams = appInstance.getStreams();
		final String name = streamName;
		HTTPTestServer.publish(vhost, appInstance, streamName, HTTPTestServer.liveStream(durationMillis), PACKETIZER);
		HTTPTestServer.await("two chunks", 10000, new Callable<Boolean>()
		{
			public Boolean call()
			{
				LiveStreamPacketizerCupertino packetizer = (LiveStreamPacketizerCupertino)streams.getLiveStreamPacketizer(name, PACKETIZER, false);
				return packetizer != null && packetizer.getChunkByFilename("media_2.ts") != null;
			}
		});
		return (LiveStreamPacketizerCupertino)streams.getLiveStreamPacketizer(streamName, PACKETIZER, false);
	}

	static byte[] chunkBytes(LiveStreamPacketizerCupertinoChunk chunk)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (LiveStreamingCupertinoBlock block : chunk.getBlockList())
			out.write(block.getBuffer(), block.getOffset(), block.getLen());
		return out.toByteArray();
	}

	@Test
	public void liveStreamMakesTSChunksAndChunkList() throws Exception
	{
		LiveStreamPacketizerCupertino packetizer = publish("myStream", 25000);

		LiveStreamPacketizerCupertinoChunk chunk = packetizer.getChunkByFilename("media_1.ts");
		assertNotNull(chunk);
		assertEquals(10000, chunk.getDuration());
		assertEquals(0, chunk.getStartTimecode());
		assertEquals(100, chunk.getVideoCount());
		assertEquals(5, chunk.getVideoKeyCount());
		assertEquals(10000, packetizer.getChunkByFilename("media_2.ts").getStartTimecode());

		TSReader ts = new TSReader(chunkBytes(chunk));
		assertEquals(0x1B, ts.streamType(ts.videoPid));
		assertEquals(0x0F, ts.streamType(ts.audioPid));
		assertEquals(100, ts.pesCount(ts.videoPid));
		assertTrue(ts.pesCount(ts.audioPid) > 0);
		// first video PES: the key frame at timecode 0, PTS = 90 kHz clock
		assertEquals(ts.firstPts(ts.videoPid) + 90 * 9900, ts.lastPts(ts.videoPid));
		// the access unit starts with an AUD, then SPS and PPS before the IDR slice
		byte[] au = ts.firstPesPayload(ts.videoPid);
		assertTrue(indexOf(au, new byte[]{0, 0, 0, 1, 0x09}) == 0);
		assertTrue(indexOf(au, HTTPTestServer.SPS) > 0);
		assertTrue(indexOf(au, new byte[]{0, 0, 0, 1, 0x65}) > indexOf(au, HTTPTestServer.PPS));
		// ADTS: AAC LC, 22050 Hz (index 7), 1 channel
		byte[] adts = ts.firstPesPayload(ts.audioPid);
		assertEquals(0xFF, adts[0] & 0xFF);
		assertEquals(0xF0, adts[1] & 0xF6);
		assertEquals(1, (adts[2] >> 6) & 3);
		assertEquals(7, (adts[2] >> 2) & 0xF);
		assertEquals(1, ((adts[2] & 1) << 2) | ((adts[3] >> 6) & 3));

		String playlist = packetizer.getPlaylistStr();
		assertTrue(playlist, playlist.contains("\n10\n1\n"));
		// width and height around a hidden separator
		assertTrue(packetizer.getResolutionStr().matches("64.*48"));
	}

	/**
	 * The HLS repeater items an origin sends and CupertinoStreamerLiveRepeaterReceiver reads back (the receiver itself
	 * stops in init at MediaCasterItem.java:111, hidden stream-id markers): each item of the origin packetizer comes
	 * back whole from its serialized form.
	 */
	@Test
	public void repeaterItemsSurviveSerialization() throws Exception
	{
		LiveStreamPacketizerCupertino origin = publish("originStream", 25000);
		List<CupertinoRepeaterHolder> items = new ArrayList<CupertinoRepeaterHolder>();
		origin.getRepeaterItems(items, -1);
		int[] counts = new int[101];
		for (CupertinoRepeaterHolder item : items)
		{
			DvrRepeaterHolderSerialized ser = item.serialize();
			byte[] packet = new byte[ser.getHlen() + ser.getDlen()];
			System.arraycopy(ser.getHeader(), ser.getHoffset(), packet, 0, ser.getHlen());
			if (ser.getData() != null)
				System.arraycopy(ser.getData(), ser.getDoffset(), packet, ser.getHlen(), ser.getDlen());
			CupertinoRepeaterHolder copy = CupertinoRepeaterHolder.deserialize(packet, 0, packet.length);
			counts[copy.getRepeaterType()]++;
			assertEquals(item.getRepeaterType(), copy.getRepeaterType());
			assertEquals(item.getSequence(), copy.getSequence());
			assertEquals(item.getChunkId(), copy.getChunkId());
			switch (item.getRepeaterType())
			{
				case CupertinoRepeaterHolder.REPEATER_STARTCHUNK:
					assertEquals(item.getTimecode(), copy.getTimecode());
					assertEquals(item.getStreamMode(), copy.getStreamMode());
					assertEquals(item.getVideoCodec(), copy.getVideoCodec());
					assertEquals(item.getAudioCodec(), copy.getAudioCodec());
					break;
				case CupertinoRepeaterHolder.REPEATER_ENDCHUNK:
					assertEquals(item.getTimecode(), copy.getTimecode());
					break;
				case CupertinoRepeaterHolder.REPEATER_ADDTOCHUNK:
					CupertinoTSHolder ts = item.getHolder();
					CupertinoTSHolder tsCopy = copy.getHolder();
					assertEquals(ts.getType(), tsCopy.getType());
					assertEquals(ts.getTimecode(), tsCopy.getTimecode());
					assertEquals(ts.isKey(), tsCopy.isKey());
					assertTrue(Arrays.equals(Arrays.copyOfRange(ts.getBlock(), ts.getOffset(), ts.getOffset() + ts.getLen()),
						Arrays.copyOfRange(tsCopy.getBlock(), tsCopy.getOffset(), tsCopy.getOffset() + tsCopy.getLen())));
					break;
				case CupertinoRepeaterHolder.REPEATER_CODECINFOVIDEO:
					assertEquals(item.getCodecInfoVideo().getVideoWidth(), copy.getCodecInfoVideo().getVideoWidth());
					break;
			}
		}
		assertTrue(counts[CupertinoRepeaterHolder.REPEATER_STARTCHUNK] >= 2);
		assertTrue(counts[CupertinoRepeaterHolder.REPEATER_ENDCHUNK] >= 2);
		assertTrue(counts[CupertinoRepeaterHolder.REPEATER_ADDTOCHUNK] > 100);
	}

	static int indexOf(byte[] data, byte[] pattern)
	{
		for (int i = 0; i + pattern.length <= data.length; i++)
		{
			int j = 0;
			while (j < pattern.length && data[i + j] == pattern[j])
				j++;
			if (j == pattern.length)
				return i;
		}
		return -1;
	}

	/** an AVC config that comes before the stream reports its published video codec still gives the chunks their video info */
	@Test
	public void videoConfigBeforeThePublishedCodecIsDecoded() throws Exception
	{
		MediaStreamLive stream = new MediaStreamLive();
		stream.init(appInstance.getStreams(), 1, new WMSProperties());
		stream.setName("lateCodec");
		stream.setPublishAudioCodecId(10);
		final List<MediaCodecInfoVideo> infos = new ArrayList<MediaCodecInfoVideo>();
		CupertinoPacketHandler handler = new CupertinoPacketHandler();
		handler.setChunkWriter(new ICupertinoChunkWriter() {
			public void startChunk(int streamMode, int videoCodec, int audioCodec, long timecode, long timecode90) { }
			public void endChunk(long timecode) { }
			public void addToChunk(CupertinoPacketHolder holder) { }
			public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio) { }
			public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo) { infos.add(codecInfoVideo); }
			public boolean isPacketizeAudio() { return true; }
			public boolean isPacketizeVideo() { return true; }
			public boolean isPacketizeData() { return true; }
		});
		handler.startStream(stream);
		List<AMFPacket> packets = HTTPTestServer.liveStream(12000);
		handler.handlePacket(stream, packets.get(0));
		stream.setPublishVideoCodecId(7);
		for (AMFPacket packet : packets.subList(1, packets.size()))
			handler.handlePacket(stream, packet);
		assertEquals(64, infos.get(0).getVideoWidth());
	}
}
