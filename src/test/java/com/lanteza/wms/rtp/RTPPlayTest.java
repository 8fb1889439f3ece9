package com.lanteza.wms.rtp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.rtp.model.RTPIdleHandler;
import com.lanteza.wms.rtp.model.RTPPushPublishSession;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtp.packetizer.RTPPacketizerRFC2250MP3;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.file.PacketsMediaReader;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;
import com.lanteza.wms.util.RTPUtils;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

// RTSP play from the first line past its stops: the play stream's type (RTPStream.java:719) and the packetizer
// class names (RTPContext.java:47-53) are hidden, so the play stream is made as RTPStream.createStream makes it, with the
// type's play class, and the track gets the MP3 packetizer that the audio packetizer item names.
public class RTPPlayTest
{
	static RTPTestHome home;

	@BeforeClass
	public static void start() throws Exception
	{
		home = new RTPTestHome("rtpplay");
		home.addStreamType("live", "com.lanteza.wms.stream.live.MediaStreamLive", "com.lanteza.wms.stream.live.MediaStreamLivePlay");
		home.addStreamType("rtp-play", "com.lanteza.wms.stream.live.MediaStreamLive", "com.lanteza.wms.stream.rtp.MediaStreamRTPPlay");
	}

	@AfterClass
	public static void stop()
	{
		home.shutdown();
	}

	private static AMFPacket audio(byte[] payload, long tc, long seq)
	{
		AMFPacket p = new AMFPacket(8, 1, payload.length);
		System.arraycopy(payload, 0, p.getData(), 0, payload.length);
		p.setTimecodes(tc, tc);
		p.setSeq(seq);
		return p;
	}

	// an RTSP play session with one interleaved MP3 track on channel 2, and, as RTPStream.createStream does from its
	// line 721 on, the client-less play stream of the play stream type
	private RTPStream mp3PlayStream(String name, String streamName, boolean live) throws Exception
	{
		RTPSessions sessions = home.vhost.getRTPContext().getSessions();
		RTPSession session = new RTPSession(sessions.getNextSessionId());
		session.setAppInstance(home.appInstance);
		sessions.addSession(session);
		RTPStream rtpStream = new RTPStream(home.vhost.getRTPContext(), name);
		rtpStream.setMode(RTPStream.MODE_PLAY);
		rtpStream.setRTSP(true);
		rtpStream.setLive(live);
		session.addRTSPStream(rtpStream);
		rtpStream.setAppName("live");
		rtpStream.setAppInstanceName("_definst_");
		rtpStream.setStreamName(streamName);
		RTPTrack track = new RTPTrack("trackID=1");
		rtpStream.addTrack(track);
		track.setTrackType(8);
		track.setInterleaved(true);
		track.setRTPOutPortNum(2);
		track.setTimescale(90000);
		RTPPacketizerRFC2250MP3 packetizer = new RTPPacketizerRFC2250MP3();
		packetizer.init(home.appInstance, session);
		track.setRTPPacketizer(packetizer);

		MediaStreamMap streams = home.appInstance.getStreams();
		IMediaStream playStream = streams.getStreamClientless(streams.getNextStreamIndex(), "rtp-play");
		Field f = RTPStream.class.getDeclaredField("stream");
		f.setAccessible(true);
		f.set(rtpStream, playStream);
		playStream.setRTPStream(rtpStream);
		playStream.setOpen(true);
		return rtpStream;
	}

	// the RTSP idle loop (RTPStream.idle) plays the live source: each MP3 frame goes out interleaved as RTP
	// (RFC 3550 header, payload type 14, rising sequence, the track's SSRC, 90 kHz timestamps) with the RFC 2250
	// header whose fragment offset tells where a frame larger than one packet goes on; the next pass sends only what came since
	@Test
	public void liveMP3PlaysOutAsInterleavedRTP() throws Exception
	{
		MediaStreamMap streams = home.appInstance.getStreams();
		IMediaStream source = streams.getStreamClientless(streams.getNextStreamIndex(), "live");
		source.setName("src");
		@SuppressWarnings("unchecked")
		List<AMFPacket> packets = source.getPlayPackets(); // as the live receiver keeps them past its licence check
		packets.add(mp3(1440, 0xe8, 1000, 2)); // MPEG-1 layer III 320 kbit/s 32 kHz

		RTPStream rtpStream = mp3PlayStream("play", "src", true);
		RTPTrack track = rtpStream.getTrack("trackID=1");
		IMediaStream playStream = rtpStream.getStream();
		// PLAY (RTSPCore.play → RTPStream.play), then the idle loop plays what the source holds (RTPStream.idle)
		RTPRequestStatus status = new RTPRequestStatus();
		rtpStream.play(status);
		assertTrue(status.isGood());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		playStream.getPlayer().play(out, null, null, null, new long[8]);
		List<byte[]> rtp = interleaved(out.toByteArray(), 2);
		assertEquals(2, rtp.size());
		int seq = check(rtp.get(0), track, -1, 90000, 0, 1356);
		seq = check(rtp.get(1), track, seq, 90000, 1356, 1440 - 1356);

		packets.add(mp3(417, 0x90, 1026, 3)); // 128 kbit/s 44.1 kHz
		out.reset();
		playStream.getPlayer().play(out, null, null, null, new long[8]);
		rtp = interleaved(out.toByteArray(), 2);
		assertEquals(1, rtp.size());
		check(rtp.get(0), track, seq, 1026 * 90, 0, 417);
	}

	// an on-demand PLAY with a range ending before the file's end (RTSPCore.play → RTPStream.play): the idle loop
	// plays the file's packets up to the range end and no further (RTPPlayer.playVOD)
	@Test
	public void vodPlayStopsAtTheRangeEnd() throws Exception
	{
		final List<AMFPacket> file = new ArrayList<AMFPacket>();
		for (int i = 0; i < 3; i++)
			file.add(mp3(417, 0x90, i * 40, i + 1));
		// the media readers stop at their hidden names (RTPStream.openMediaReader, MediaReaderFactory): the
		// reader RTPStream.createStream opens is put in place; it hands on the file's packets
		IMediaReader reader = new PacketsMediaReader()
		{
			int next = 0;
			public long getDuration()
			{
				return 80;
			}
			public void setStreamPosition(IMediaReaderStreamPosition streamPosition)
			{
				next = 0; // back where it was, at the start (RTPStream.getLastPacketsByType reads ahead and returns)
			}
			public int writePackets(List<AMFPacket> packets, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] playStats, FastPlaySettings fastPlaySettings)
			{
				while (next < file.size() && file.get(next).getAbsTimecode() < writeControl.getMaxTC())
					packets.add(file.get(next++));
				writeResults.setHitEnd(next == file.size());
				return 0;
			}
		};

		RTPStream rtpStream = mp3PlayStream("vod", "file", false);
		RTPTrack track = rtpStream.getTrack("trackID=1");
		IMediaStream playStream = rtpStream.getStream();
		Field f = RTPStream.class.getDeclaredField("mediaReader");
		f.setAccessible(true);
		f.set(rtpStream, reader);

		// Range: npt=0-0.04 of a file 0.08 s long
		RTPRequestStatus status = new RTPRequestStatus();
		rtpStream.play(status, 0, 0.04);
		assertTrue(status.isGood());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		playStream.getPlayer().play(out, null, null, null, new long[8]);
		Thread.sleep(200);
		playStream.getPlayer().play(out, null, null, null, new long[8]);
		List<byte[]> rtp = interleaved(out.toByteArray(), 2);
		assertEquals(2, rtp.size());
		check(rtp.get(1), track, -1, 40 * 90, 0, 417);
	}

	// RTPUtils.startRTPPull makes and registers the push session with its idle handler; its DESCRIBE finds no live
	// source (the stream type's live flag is a hidden property, RTPStream.java:984-986), the play stream is not made
	// (RTPStream.java:719) and the destination ports are not read (transport separators hidden, RTPTrack.setup:906-932).
	// From there on: the track sends what the vhost's idle workers play as RTP datagrams to the destination;
	// stopRTPPull takes the session down and frees the track's port.
	@Test
	public void pushSendsRTPOverUDPUntilStopped() throws Exception
	{
		MediaStreamMap streams = home.appInstance.getStreams();
		IMediaStream source = streams.getStreamClientless(streams.getNextStreamIndex(), "live");
		source.setName("pushsrc");
		@SuppressWarnings("unchecked")
		List<AMFPacket> packets = source.getPlayPackets(); // as the live receiver keeps them past its licence check
		packets.add(mp3(417, 0x90, 2000, 2));

		DatagramSocket dest = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		try
		{
			dest.setSoTimeout(3000);
			int port = dest.getLocalPort();
			RTPPushPublishSession push = RTPUtils.startRTPPull(home.appInstance, "pushsrc", false, "127.0.0.1", port, port + 2);
			RTPSession session = push.getRTPSession();
			assertTrue(home.vhost.getRTPContext().getSessions().getSession(session.getSessionId()) == session);
			RTPStream rtpStream = session.getRTSPStream();

			rtpStream.setLive(true);
			IMediaStream playStream = streams.getStreamClientless(streams.getNextStreamIndex(), "rtp-play");
			Field f = RTPStream.class.getDeclaredField("stream");
			f.setAccessible(true);
			f.set(rtpStream, playStream);
			playStream.setRTPStream(rtpStream);
			playStream.setOpen(true);
			RTPTrack track = new RTPTrack("trackID=1");
			rtpStream.addTrack(track);
			track.setTrackType(8);
			track.setTimescale(90000);
			track.setRTCP(false);
			track.setRTPOutPortNum(port);
			RTPPacketizerRFC2250MP3 packetizer = new RTPPacketizerRFC2250MP3();
			packetizer.init(home.appInstance, session);
			track.setRTPPacketizer(packetizer);
			RTPRequestStatus status = new RTPRequestStatus();
			track.play(status, false);
			rtpStream.play(status);
			assertTrue(status.isGood());

			// the end of startRTPPull's block for a made stream: the vhost's idle workers drive the session
			RTPIdleHandler idleHandler = new RTPIdleHandler(session);
			session.setIdleHandler(idleHandler);
			home.vhost.getIdleWorkers().registerIdleClient(idleHandler);
			byte[] buf = new byte[2048];
			DatagramPacket dp = new DatagramPacket(buf, buf.length);
			dest.receive(dp);
			byte[] p = new byte[dp.getLength()];
			System.arraycopy(buf, 0, p, 0, p.length);
			check(p, track, -1, 2000 * 90, 0, 417);

			int rtpPort = track.getRTPInPortNum();
			RTPUtils.stopRTPPull(push);
			assertFalse(home.appInstance.getRTPSessions().contains(session));
			assertTrue(rtpPort > 0 && portFreed(rtpPort));
		}
		finally
		{
			dest.close();
		}
	}

	private static boolean portFreed(int port) throws Exception
	{
		long end = System.currentTimeMillis() + 3000;
		while (System.currentTimeMillis() < end)
		{
			try
			{
				new DatagramSocket(port).close();
				return true;
			}
			catch (java.net.BindException e)
			{
				Thread.sleep(20);
			}
		}
		return false;
	}

	private static AMFPacket mp3(int frameSize, int b2, long tc, long seq)
	{
		byte[] b = new byte[1 + frameSize];
		b[0] = 0x2f; // FLV audio: MP3
		b[1] = (byte)0xff;
		b[2] = (byte)0xfb;
		b[3] = (byte)b2;
		for (int i = 5; i < b.length; i++)
			b[i] = (byte)i;
		return audio(b, tc, seq);
	}

	private static List<byte[]> interleaved(byte[] b, int channel)
	{
		List<byte[]> list = new ArrayList<byte[]>();
		int pos = 0;
		while (pos < b.length)
		{
			assertEquals('$', b[pos]);
			int len = BufferUtils.byteArrayToInt(b, pos + 2, 2);
			if (b[pos + 1] == channel)
			{
				byte[] p = new byte[len];
				System.arraycopy(b, pos + 4, p, 0, len);
				list.add(p);
			}
			pos += 4 + len;
		}
		assertEquals(b.length, pos);
		return list;
	}

	private static int check(byte[] p, RTPTrack track, int lastSeq, long timestamp, int fragOffset, int len)
	{
		assertEquals(0x80, p[0] & 0xc0);
		assertEquals(14, p[1] & 0x7f);
		int seq = BufferUtils.byteArrayToInt(p, 2, 2);
		if (lastSeq >= 0)
			assertEquals(lastSeq + 1, seq);
		assertEquals(timestamp, BufferUtils.byteArrayToLong(p, 4, 4));
		assertEquals(track.getSSRC(), BufferUtils.byteArrayToLong(p, 8, 4));
		assertEquals(0, BufferUtils.byteArrayToInt(p, 12, 2));
		assertEquals(fragOffset, BufferUtils.byteArrayToInt(p, 14, 2));
		assertEquals(16 + len, p.length);
		if (fragOffset == 0)
			assertEquals(0xff, p[16] & 0xff);
		return seq;
	}

	// a track gives the audio codec id that its stream publishes
	@Test
	public void trackGivesItsStreamsAudioCodecId() throws Exception
	{
		MediaStreamMap streams = home.appInstance.getStreams();
		IMediaStream stream = streams.getStreamClientless(streams.getNextStreamIndex(), "live");
		stream.setPublishVideoCodecId(7);
		stream.setPublishAudioCodecId(10);
		RTPStream rtpStream = new RTPStream(home.vhost.getRTPContext(), "codecs");
		Field f = RTPStream.class.getDeclaredField("stream");
		f.setAccessible(true);
		f.set(rtpStream, stream);
		RTPTrack track = new RTPTrack("trackID=1");
		rtpStream.addTrack(track);
		assertEquals(10, track.getAudioCodecId());
	}
}
