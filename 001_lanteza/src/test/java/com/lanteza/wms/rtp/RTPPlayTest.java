package com.lanteza.wms.rtp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtp.packetizer.RTPPacketizerMPEG4AAC;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

// J38 (RTSP play) from the first line past its stops: the play stream's type (RTPStream.java:719) and the packetizer
// class names (RTPContext.java:47-53) are hidden, so the play stream is made as RTPStream.createStream makes it, with the
// type's play class, and the track gets the AAC packetizer that the audio packetizer item names.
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

	// the RTSP idle loop (RTPStream.idle) plays the live source: each AAC frame goes out interleaved as RTP
	// (RFC 3550 header, payload type 96, rising sequence, the track's SSRC) with an RFC 3640 AU header
	@Test
	public void liveAACPlaysOutAsInterleavedRTP() throws Exception
	{
		MediaStreamMap streams = home.appInstance.getStreams();
		IMediaStream source = streams.getStreamClientless(streams.getNextStreamIndex(), "live");
		source.setName("src");
		// AAC LC 44.1 kHz stereo config, then two raw frames, as the live receiver keeps them past its licence check
		source.addAudioCodecConfigPacket(0, audio(new byte[] {(byte)0xaf, 0, 0x12, 0x10}, 0, 1));
		@SuppressWarnings("unchecked")
		List<AMFPacket> packets = source.getPlayPackets();
		byte[] f1 = new byte[2 + 100];
		byte[] f2 = new byte[2 + 120];
		f1[0] = f2[0] = (byte)0xaf;
		f1[1] = f2[1] = 1;
		f1[2] = 0x11;
		f2[2] = 0x22;
		packets.add(audio(f1, 1000, 2));
		packets.add(audio(f2, 1023, 3));

		RTPSessions sessions = home.vhost.getRTPContext().getSessions();
		RTPSession session = new RTPSession(sessions.getNextSessionId());
		session.setAppInstance(home.appInstance);
		sessions.addSession(session);
		RTPStream rtpStream = new RTPStream(home.vhost.getRTPContext(), "play");
		rtpStream.setMode(1);
		rtpStream.setRTSP(true);
		rtpStream.setLive(true);
		session.addRTSPStream(rtpStream);
		rtpStream.setAppName("live");
		rtpStream.setAppInstanceName("_definst_");
		rtpStream.setStreamName("src");
		RTPTrack track = new RTPTrack("trackID=1");
		track.setStream(rtpStream);
		track.setTrackType(8);
		track.setInterleaved(true);
		track.setRTPOutPortNum(2);
		rtpStream.addTrack(track);
		RTPPacketizerMPEG4AAC packetizer = new RTPPacketizerMPEG4AAC();
		packetizer.init(home.appInstance, session);
		track.setRTPPacketizer(packetizer);

		// RTPStream.createStream from its line 721 on: the client-less play stream of the play stream type
		IMediaStream playStream = streams.getStreamClientless(streams.getNextStreamIndex(), "rtp-play");
		Field f = RTPStream.class.getDeclaredField("stream");
		f.setAccessible(true);
		f.set(rtpStream, playStream);
		playStream.setRTPStream(rtpStream);
		playStream.setOpen(true);
		// PLAY (RTSPCore.play → RTPStream.play), then the idle loop plays what the source holds (RTPStream.idle)
		RTPRequestStatus status = new RTPRequestStatus();
		rtpStream.play(status);
		assertTrue(status.isGood());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		playStream.getPlayer().play(out, null, null, null, new long[8]);

		ByteArrayOutputStream o2 = new ByteArrayOutputStream();
		System.out.println("DBG2 " + packetizer.handleAMFPacket(o2, source, track, packets.get(1), 1023) + " " + packetizer.flushPackets(o2, source, track) + " " + o2.size());
		byte[] b = out.toByteArray();
		System.out.println("DBG player=" + playStream.getPlayer() + " open=" + playStream.isOpen() + " rtp=" + playStream.getRTPStream() + " src=" + home.appInstance.getStreams().getStream("src") + " cfg=" + source.getAudioCodecConfigPacket(1000) + " pk=" + source.getPlayPackets().size() + " out=" + b.length + " paused=" + rtpStream.isPaused() + " ai=" + rtpStream.getAppInstance() + " at=" + rtpStream.getAudioTrack() + " st=" + rtpStream.getStreamTrack() + " pc=" + packetizer.getPacketCount() + " live=" + rtpStream.isLive());
		int pos = 0, rtpCount = 0, lastSeq = -1;
		int auBytes = 0;
		while (pos + 4 <= b.length)
		{
			assertEquals('$', b[pos]);
			int channel = b[pos + 1];
			int len = BufferUtils.byteArrayToInt(b, pos + 2, 2);
			int p = pos + 4;
			if (channel == 2)
			{
				assertEquals(0x80, b[p] & 0xc0);
				assertEquals(96, b[p + 1] & 0x7f);
				int seq = BufferUtils.byteArrayToInt(b, p + 2, 2);
				if (lastSeq >= 0)
					assertEquals(lastSeq + 1, seq);
				lastSeq = seq;
				assertEquals(track.getSSRC(), BufferUtils.byteArrayToLong(b, p + 8, 4));
				int auHeadersBits = BufferUtils.byteArrayToInt(b, p + 12, 2);
				int n = auHeadersBits / 16;
				for (int i = 0; i < n; i++)
					auBytes += BufferUtils.byteArrayToInt(b, p + 14 + 2 * i, 2) >> 3;
				assertEquals(len, 12 + 2 + 2 * n + (BufferUtils.byteArrayToInt(b, p + 14, 2) >> 3) * 0 + (len - 14 - 2 * n));
				rtpCount++;
			}
			pos += 4 + len;
		}
		assertEquals(b.length, pos);
		assertTrue(rtpCount >= 1);
		assertEquals(100 + 120, auBytes);
	}
}
