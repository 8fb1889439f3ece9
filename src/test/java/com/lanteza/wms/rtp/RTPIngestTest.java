package com.lanteza.wms.rtp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.util.BitWriter;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerG711ALaw;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerItem;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerMPEG4AAC;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerMPEG4LATM;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerVP8;
import com.lanteza.wms.rtp.depacketizer.IRTPDePacketizer;
import com.lanteza.wms.rtp.depacketizer.IRTPTimecodeProvider;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerRFC2190H263;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerRFC3106MPEG4;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerVorbis;
import com.lanteza.wms.rtp.depacketizer.RTPPacket;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.util.RTPUtils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.live.PacketsLiveStream;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtsp.RTSPRequestAdapter;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

// RTSP publish (interleaved data) and RTP over UDP ingest from the first line past their stops:
// RTSP method names are hidden (RTSPRequestMessage.java:76), so the SETUP that makes the track is built
// as RTSPCore.setup leaves it, and the data path runs through the server's own code.
public class RTPIngestTest
{
	static RTPTestHome home;

	@BeforeClass
	public static void start() throws Exception
	{
		home = new RTPTestHome("rtpingest");
	}

	@AfterClass
	public static void stop()
	{
		home.shutdown();
	}

	// as RTSPRequestAdapter.getSession makes the session
	private static RTPSession newSession()
	{
		RTPSessions sessions = home.vhost.getRTPContext().getSessions();
		RTPSession session = new RTPSession(sessions.getNextSessionId());
		session.setAppInstance(home.appInstance);
		sessions.addSession(session);
		return session;
	}

	private static RTPTrack publishTrack(RTPSession session, String name)
	{
		RTPStream stream = new RTPStream(home.vhost.getRTPContext(), name);
		stream.setMode(RTPStream.MODE_PUBLISH);
		session.addRTSPStream(stream);
		stream.setAppName("live");
		stream.setAppInstanceName("_definst_");
		RTPTrack track = new RTPTrack("trackID=1");
		track.setStream(stream);
		stream.addTrack(track);
		return track;
	}

	private static byte[] rtpPacket(int seq, int payloadLen)
	{
		byte[] b = new byte[12 + payloadLen];
		b[0] = (byte)0x80;
		b[1] = 96;
		b[2] = (byte)(seq >> 8);
		b[3] = (byte)seq;
		return b;
	}

	private static byte[] frame(int channel, byte[] data)
	{
		byte[] b = new byte[4 + data.length];
		b[0] = '$';
		b[1] = (byte)channel;
		b[2] = (byte)(data.length >> 8);
		b[3] = (byte)data.length;
		System.arraycopy(data, 0, b, 4, data.length);
		return b;
	}

	private static void send(RtmpSessionInfo info, byte[] data, int off, int len)
	{
		RtmpRequestMessage req = new RtmpRequestMessage(info, home.vhostName, 34, false);
		req.setVHost(home.vhost);
		req.setType(RtmpRequestMessage.REQTYPE_SEND);
		ByteBuffer body = ByteBuffer.allocate(len);
		body.put(data, off, len);
		body.flip();
		req.setBody(body);
		RTSPRequestAdapter.service(null, req, new RtmpResponseMessage(home.vhostName));
	}

	// RTP/RTCP interleaved on the RTSP connection ('$' framing) reach the track that SETUP attached,
	// also when a frame is cut across two reads (the leftover is kept in the session info)
	@Test
	public void interleavedFramesReachTheSetupTrack() throws Exception
	{
		RTPSession session = newSession();
		RTPTrack track = publishTrack(session, "interleaved");
		track.setInterleaved(true);
		track.setRTPOutPortNum(2);
		track.setRTCPOutPortNum(3);
		RtmpSessionInfo info = new RtmpSessionInfo(false, "rtsp");
		track.attachToWMSSession(info);

		byte[] a = frame(2, rtpPacket(1, 100));
		byte[] b = frame(3, new byte[28]);
		byte[] c = frame(7, rtpPacket(2, 10)); // no track on channel 7: skipped
		byte[] all = new byte[a.length + b.length + c.length];
		System.arraycopy(a, 0, all, 0, a.length);
		System.arraycopy(b, 0, all, a.length, b.length);
		System.arraycopy(c, 0, all, a.length + b.length, c.length);

		int cut = 50;
		send(info, all, 0, cut);
		IOPerformanceCounter io = session.getIOPerformanceCounter();
		assertEquals(0, io.getMessagesInCount());
		send(info, all, cut, all.length - cut);
		assertEquals(2, io.getMessagesInCount());
		assertEquals(112 + 28, io.getMessagesInBytes());
		assertTrue(!info.isLeftover());

		// a frame that comes while a request is pending is read once when that request then goes through
		RtmpRequestMessage req = new RtmpRequestMessage(info, home.vhostName, 34, false);
		byte[] pending = "OPTIONS rtsp://127.0.0.1/live/cam RTSP/1.0\r\nCSeq: 1\r\n\r\n".getBytes("US-ASCII");
		info.setPendingRequest(req.clone(pending, 0, pending.length));
		send(info, a, 0, a.length);
		assertEquals(3, io.getMessagesInCount());
	}

	private static int freeEvenPort() throws Exception
	{
		for (int i = 0; i < 50; i++)
		{
			DatagramSocket s = new DatagramSocket(0, InetAddress.getLoopbackAddress());
			int p = s.getLocalPort();
			s.close();
			if (p % 2 == 0 && p < 65534)
			{
				try
				{
					new DatagramSocket(p + 1, InetAddress.getLoopbackAddress()).close();
					return p;
				}
				catch (Exception e)
				{
				}
			}
		}
		throw new IllegalStateException("no port pair");
	}

	private static void waitCount(IOPerformanceCounter io, long count) throws Exception
	{
		long end = System.currentTimeMillis() + 5000;
		while (io.getMessagesInCount() < count && System.currentTimeMillis() < end)
			Thread.sleep(10);
	}

	// A publish track binds its RTP and RTCP ports through the stream's UDP transport, datagrams sent to them
	// reach the track, and unbind frees the ports
	@Test
	public void udpUnicastIngestReachesTheTrack() throws Exception
	{
		RTPSession session = newSession();
		RTPTrack track = publishTrack(session, "udp");
		track.setHost("127.0.0.1");
		int port = freeEvenPort();
		track.setRTPInPortNum(port);
		track.setRTCPInPortNum(port + 1);
		track.bind();

		DatagramSocket out = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		try
		{
			byte[] rtp = rtpPacket(5, 40);
			out.send(new DatagramPacket(rtp, rtp.length, InetAddress.getLoopbackAddress(), port));
			byte[] rtcp = new byte[28];
			out.send(new DatagramPacket(rtcp, rtcp.length, InetAddress.getLoopbackAddress(), port + 1));
			IOPerformanceCounter io = session.getIOPerformanceCounter();
			waitCount(io, 2);
			assertEquals(2, io.getMessagesInCount());
			assertEquals(52 + 28, io.getMessagesInBytes());
		}
		finally
		{
			out.close();
			track.unbind();
		}
		new DatagramSocket(port, InetAddress.getLoopbackAddress()).close();
	}

	// An announced audio track gets the de-packetizer that can handle it (the list as RTPUtils.loadDePacketizers
	// fills it), RECORD publishes the stream, and after an RTCP sender report the RTP audio reaches the live stream
	@Test
	public void publishedRTPLandsInTheLiveStream() throws Exception
	{
		home.addStreamType("live", "com.lanteza.wms.stream.live.MediaStreamLive", "com.lanteza.wms.stream.live.MediaStreamLivePlay");
		RTPContext ctx = home.vhost.getRTPContext();
		RTPDePacketizerItem item = new RTPDePacketizerItem("g711", RTPDePacketizerG711ALaw.class.getName());
		item.setInstance(RTPDePacketizerFactory.createInstance(ctx, item));
		ctx.getDePacketizerList().put("g711", item);

		RTPSession session = newSession();
		RTPTrack track = publishTrack(session, "pub");
		RTPStream stream = track.getRTPStream();
		stream.setStreamName("pub");
		stream.setStreamType("live");
		track.setTrackType(8);
		track.setSampleType("PCMA");
		track.setTimescale(8000);
		RTPRequestStatus status = new RTPRequestStatus();
		stream.announce(status);
		assertEquals("g711", track.getRTPDePacketizerName());
		assertTrue(stream.createStream(status));
		track.setInterleaved(true);
		track.setRTPOutPortNum(0);
		track.setRTCPOutPortNum(1);
		track.setup(status, null);
		RtmpSessionInfo info = new RtmpSessionInfo(false, "rtsp");
		stream.attachToWMSSession(info);
		stream.record(status);
		assertTrue(status.isGood());

		IMediaStream live = home.appInstance.getStreams().getStream("pub");
		assertTrue(live != null);
		long ssrc = 0x11223344L;
		send(info, frame(1, senderReport(ssrc, 8000)), 0, 32);
		for (int i = 0; i < 3; i++)
		{
			byte[] p = rtpPacket(10 + i, 160);
			p[1] = 8; // PCMA
			BufferUtils.longToByteArray(8000 + 160 * i, p, 4, 4);
			BufferUtils.longToByteArray(ssrc, p, 8, 4);
			byte[] f = frame(0, p);
			send(info, f, 0, f.length);
		}
		// the de-packetizer wrote each packet into the live stream as an FLV audio packet (1 header byte + 160 samples);
		// there it stops at the live receiver's licence check (LiveReceiver: the stream licence is not valid)
		assertEquals(161, live.getAudioSize());
	}

	// RTCP sender report (RFC 3550 6.4.1): NTP time now, RTP time rtpTime
	private static byte[] senderReport(long ssrc, long rtpTime)
	{
		byte[] b = new byte[28];
		b[0] = (byte)0x80;
		b[1] = (byte)200;
		b[3] = 6;
		BufferUtils.longToByteArray(ssrc, b, 4, 4);
		long ntpSec = System.currentTimeMillis() / 1000 + 2208988800L;
		BufferUtils.longToByteArray(ntpSec, b, 8, 4);
		BufferUtils.longToByteArray(rtpTime, b, 16, 4);
		return b;
	}
	// MPEG-4 AAC with AU headers (RFC 3640): an AU whose header carries a CTS delta stands at the packet's RTP
	// time plus that delta. The fmtp parameter names are hidden (RTPDePacketizerMPEG4AAC.java:134), so the
	// header lengths go in as that parse leaves them.
	@Test
	public void aacCtsDeltaCountsFromThePacketTime() throws Exception
	{
		RTPDePacketizerItem item = new RTPDePacketizerItem("aac", RTPDePacketizerMPEG4AAC.class.getName());
		RTPDePacketizerMPEG4AAC aac = (RTPDePacketizerMPEG4AAC)RTPDePacketizerFactory.createInstance(home.vhost.getRTPContext(), item);
		String[] names = {"auSizeLength", "firstIndexLength", "indexDeltaLength", "ctsDeltaLength", "headerParsed", "lastTimecode"};
		Object[] values = {13, 3, 3, 16, true};
		Field[] fields = new Field[names.length];
		for (int i = 0; i < names.length; i++)
		{
			fields[i] = RTPDePacketizerMPEG4AAC.class.getDeclaredField(names[i]);
			fields[i].setAccessible(true);
			if (i < values.length)
				fields[i].set(aac, values[i]);
		}

		byte[] p = rtpPacket(1, 2 + 7 + 8);
		BufferUtils.longToByteArray(90000, p, 4, 4);
		BitWriter w = new BitWriter(p, 12);
		w.putInt(16, 50);	// AU headers length in bits
		w.putInt(13, 4);	// first AU: size 4, index 0, no CTS delta
		w.putInt(4, 0);
		w.putInt(13, 4);	// second AU: size 4, index delta 0, CTS delta 1024
		w.putInt(4, 1);
		w.putInt(16, 1024);
		aac.handleRTPPacket(null, publishTrack(newSession(), "aac"), p, 0, p.length);
		assertEquals(90000L + 1024, fields[5].get(aac));
	}

	private static IRTPDePacketizer dePacketizer(Class<?> c, RTPTrack track)
	{
		IRTPDePacketizer d = RTPDePacketizerFactory.createInstance(home.vhost.getRTPContext(), new RTPDePacketizerItem("d", c.getName()));
		d.startup(track);
		return d;
	}

	private static void rtp(IRTPDePacketizer d, RTPTrack track, int seq, long time, int header)
	{
		byte[] p = rtpPacket(seq, 12);
		BufferUtils.longToByteArray(time, p, 4, 4);
		p[12] = (byte)header;
		d.handleRTPPacket(null, track, p, 0, p.length);
	}

	// H.263 writes each frame when the next one starts, Vorbis ends a frame on its payload flag (the marker bit
	// stays zero), and the de-packetizers give the timecode of the last packet to the RTCP event handlers
	@Test
	public void dePacketizersWriteFramesAndGiveTheirTimecode() throws Exception
	{
		home.addStreamType("live", "com.lanteza.wms.stream.live.MediaStreamLive", "com.lanteza.wms.stream.live.MediaStreamLivePlay");
		RTPTrack track = publishTrack(newSession(), "frames");
		RTPStream stream = track.getRTPStream();
		stream.setStreamName("frames");
		stream.setStreamType("live");
		assertTrue(stream.createStream(new RTPRequestStatus()));
		stream.setAVSyncMethod(3); // RTP time counted from the first packet, no sender report
		track.setTimescale(90000);
		IMediaStream live = stream.getStream();

		IRTPDePacketizer h263 = dePacketizer(RTPDePacketizerRFC2190H263.class, track);
		for (int i = 0; i < 3; i++)
			rtp(h263, track, i + 1, 3000 * i, 0);
		assertEquals(1 + 10, live.getVideoSize());
		assertEquals(6000 / 90, ((IRTPTimecodeProvider)h263).getAdjTimecode(track));
		IRTPDePacketizer mpeg4 = dePacketizer(RTPDePacketizerRFC3106MPEG4.class, track);
		rtp(mpeg4, track, 1, 0, 0);
		rtp(mpeg4, track, 2, 9000, 0);
		assertEquals(100, ((IRTPTimecodeProvider)mpeg4).getAdjTimecode(track));

		IRTPDePacketizer vorbis = dePacketizer(RTPDePacketizerVorbis.class, track);
		rtp(vorbis, track, 1, 0, RTPDePacketizerVorbis.FLAGS_ISLAST);
		rtp(vorbis, track, 2, 900, RTPDePacketizerVorbis.FLAGS_ISLAST);
		assertEquals(1 + 11, live.getAudioSize());
	}

	// H.264: a slice inside an access unit delimiter is read where it stands, and the config packet is a sequence header
	@Test
	public void h264DelimiterSliceAndConfigPacket()
	{
		RTPPacket p = new RTPPacket();
		// size, delimiter with a start code and a slice: first_mb 0, slice_type 7 (I)
		p.addFragment(new PacketFragment(new byte[] {0, 0, 0, 8, 9, (byte)0xf0, 0, 0, 0, 1, 1, (byte)0x88}, 0, 12));
		p.getH264CodecConfigInfo(null);
		assertEquals(1, p.getFrameType());

		byte[] config = RTPUtils.formatH264CodecConfigPacket(new byte[] {0x67, 0x42, 0, 0x1e}, Arrays.asList(new byte[] {0x68, (byte)0xce}), null);
		assertEquals(0, config[1]);
	}

	// ---- RTCP time sync without a sender report, MP4A-LATM default config, VP8 key frames ----

	// the published stream's packets as the live receiver gets them (PacketsLiveStream: LiveReceiver stops at its licence check)
	private static PacketsLiveStream.Receiver packetsStream(RTPTrack track, String name)
	{
		home.addStreamType("packets", PacketsLiveStream.class.getName(), "com.lanteza.wms.stream.live.MediaStreamLivePlay");
		RTPStream stream = track.getRTPStream();
		stream.setStreamName(name);
		stream.setStreamType("packets");
		assertTrue(stream.createStream(new RTPRequestStatus()));
		return ((PacketsLiveStream)stream.getStream()).receiver();
	}

	// the received packets of one type (the metadata packet the track sends first is left out)
	private static List<AMFPacket> packets(PacketsLiveStream.Receiver rx, int type)
	{
		List<AMFPacket> list = new ArrayList<AMFPacket>();
		for (AMFPacket p : rx.packets)
			if (p.getType() == type)
				list.add(p);
		return list;
	}

	// No sender report within the max wait time: the handler falls back to RTP time, counted from the first
	// RTP time it saw (RTP times start at a random value, RFC 3550 5.1)
	@Test
	public void noSenderReportCountsFromTheFirstRTPTime() throws Exception
	{
		RTPTrack track = publishTrack(newSession(), "nosr");
		PacketsLiveStream.Receiver rx = packetsStream(track, "nosr");
		track.getRTPStream().setMaxRTCPWaitTime(1);
		track.setTrackType(8);
		track.setTimescale(8000);
		IRTPDePacketizer g711 = dePacketizer(RTPDePacketizerG711ALaw.class, track);
		rtp(g711, track, 1, 0x80000000L, 0);
		Thread.sleep(20);
		rtp(g711, track, 2, 0x80000000L + 160, 0);
		List<AMFPacket> audio = packets(rx, 8);
		assertEquals(1, audio.size());
		assertEquals(20, audio.get(0).getAbsTimecode());
	}

	// MP4A-LATM track whose stream description has no config: the default config is the track's codec config
	// and goes to the stream ahead of the first AAC frame
	@Test
	public void latmWithoutConfigSendsTheDefaultConfig() throws Exception
	{
		RTPTrack track = publishTrack(newSession(), "latm");
		PacketsLiveStream.Receiver rx = packetsStream(track, "latm");
		track.getRTPStream().setAVSyncMethod(3);
		track.setTrackType(8);
		track.setTimescale(32000);
		IRTPDePacketizer latm = dePacketizer(RTPDePacketizerMPEG4LATM.class, track);
		byte[] p = rtpPacket(1, 5);
		p[12] = 4; // PayloadLengthInfo: a 4 byte frame follows
		latm.handleRTPPacket(null, track, p, 0, p.length);
		List<AMFPacket> audio = packets(rx, 8);
		assertEquals(2, audio.size());
		// AAC sequence header: AAC LC, 32 kHz, 2 channels
		assertTrue(Arrays.equals(new byte[] {(byte)0xaf, 0, 0x12, (byte)0x90}, Arrays.copyOf(audio.get(0).getData(), 4)));
	}

	// VP8 (RFC 7741): a key frame in two packets whose descriptors carry the picture id extension (X, I, 15 bit id)
	// is written as one key frame holding only the VP8 payload
	@Test
	public void vp8KeyFrameInTwoPacketsWithPictureId() throws Exception
	{
		RTPTrack track = publishTrack(newSession(), "vp8");
		PacketsLiveStream.Receiver rx = packetsStream(track, "vp8");
		track.getRTPStream().setAVSyncMethod(3);
		track.setTrackType(9);
		track.setTimescale(90000);
		track.setWaitForFirstEnd(false);
		IRTPDePacketizer vp8 = dePacketizer(RTPDePacketizerVP8.class, track);
		// S set, partition 0; payload header with P clear (key frame), then the key frame start code
		byte[][] payloads = {{(byte)0x90, (byte)0x80, (byte)0x80, 1, 0x10, 2, 0, (byte)0x9d, 1, 0x2a}, {(byte)0x80, (byte)0x80, (byte)0x80, 1, 0x55, 0x66}};
		for (int i = 0; i < 2; i++)
		{
			byte[] p = rtpPacket(i + 1, payloads[i].length);
			p[1] |= (byte)(i == 1 ? 0x80 : 0); // marker on the last packet of the frame
			System.arraycopy(payloads[i], 0, p, 12, payloads[i].length);
			vp8.handleRTPPacket(null, track, p, 0, p.length);
		}
		List<AMFPacket> video = packets(rx, 9);
		assertEquals(1, video.size());
		assertEquals(0x18, video.get(0).getFirstByte()); // key frame, VP8
		assertEquals(5 + 6 + 2, video.get(0).getSize());
	}

	// de-packetizer behind a wrapper: keeps the sequence number of each packet it gets, and throws the first time
	// it gets sequence number 1
	static class SeqRecorder extends com.lanteza.wms.rtp.depacketizer.RTPDePacketizerBase
	{
		final java.util.List<Integer> seqs = java.util.Collections.synchronizedList(new java.util.ArrayList<Integer>());
		boolean thrown = false;
		public boolean canHandle(RTPTrack rtpTrack) { return true; }
		public void startup(RTPTrack rtpTrack) {}
		public void shutdown(RTPTrack rtpTrack) {}
		public void handleRTCPPacket(java.net.SocketAddress a, RTPTrack rtpTrack, byte[] b, int off, int len) {}
		public void handleRTPPacket(java.net.SocketAddress a, RTPTrack rtpTrack, byte[] b, int off, int len)
		{
			int seq = BufferUtils.byteArrayToInt(b, off + 2, 2);
			seqs.add(seq);
			if (seq == 1 && !thrown)
			{
				thrown = true;
				throw new IllegalStateException("bad packet");
			}
		}
	}

	// The wrapper class name property is hidden (RTPDePacketizerFactory.java:31), so the wrappers below get their
	// de-packetizer as the factory gives it. The packet sorter hands its batch on in sequence order: a packet the
	// de-packetizer throws on is handed on once, and the packets after it follow once.
	@Test
	public void packetSorterHandsEachPacketOnOnceWhenOneThrows() throws Exception
	{
		RTPTrack track = publishTrack(newSession(), "sorted");
		SeqRecorder recorder = new SeqRecorder();
		com.lanteza.wms.rtp.depacketizer.RTPDePacketizerWrapperPacketSorter sorter = new com.lanteza.wms.rtp.depacketizer.RTPDePacketizerWrapperPacketSorter();
		sorter.setDePacketizer(recorder);
		sorter.handleRTPPacket(null, track, rtpPacket(2, 4), 0, 16);
		sorter.handleRTPPacket(null, track, rtpPacket(1, 4), 0, 16);
		long end = System.currentTimeMillis() + 5000;
		while (!recorder.seqs.contains(2) && System.currentTimeMillis() < end)
			Thread.sleep(10);
		sorter.shutdown(track);
		assertEquals(Arrays.asList(1, 2), new java.util.ArrayList<Integer>(recorder.seqs));
	}

	// The MPEG-TS re-chunker starts a stream only on a packet that begins with a sync byte, also when the packet's
	// length is a whole number of TS packets
	@Test
	public void tsReChunkerStartsOnlyOnASyncByte()
	{
		RTPTrack track = publishTrack(newSession(), "rechunk");
		SeqRecorder recorder = new SeqRecorder();
		com.lanteza.wms.rtp.depacketizer.RTPDePacketizerWrapperReChunkMPEGTSPoorAssumption rechunker = new com.lanteza.wms.rtp.depacketizer.RTPDePacketizerWrapperReChunkMPEGTSPoorAssumption();
		rechunker.setDePacketizer(recorder);
		for (int i = 0; i < 41; i++) // the first packet is taken once 40 are queued behind it
			rechunker.handleRTPPacket(null, track, new byte[188], 0, 188);
		assertEquals(0, recorder.seqs.size());
	}

	// H.264: a length-prefixed packet whose NALs (SPS, PPS) carry start codes is rewritten to length prefixes once,
	// and both parameter sets are read from it
	@Test
	public void h264WrappedNalsGiveSpsAndPps()
	{
		RTPTrack track = publishTrack(newSession(), "wrapped");
		RTPPacket p = new RTPPacket();
		byte[] sps = {0x67, 0x42, 0, 0x1e};
		byte[] pps = {0x68, (byte)0xce, 0x3c, (byte)0x80};
		byte[] b = {0, 0, 0, 16, 0, 0, 0, 1, sps[0], sps[1], sps[2], sps[3], 0, 0, 0, 1, pps[0], pps[1], pps[2], pps[3]};
		p.addFragment(new PacketFragment(b, 0, b.length));
		com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo info = p.getH264CodecConfigInfo(track);
		assertTrue(info != null);
		assertTrue(Arrays.equals(sps, info.sps));
		assertTrue(Arrays.equals(pps, info.ppss.get(0)));
	}
}
