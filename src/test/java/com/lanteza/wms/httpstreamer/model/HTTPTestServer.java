/*
 * Shared fixture for the HTTP streaming tests. startServer and stopServer keep a user count. The
 * first caller makes a temp config home and starts the server if it is not already running; the
 * last caller stops it and deletes the folder. startVHost and stopVHost wrap a vhost around one
 * such use and must be called in pairs. The other helpers build the inputs the tests hand to the
 * code under test: application instances, HTTP request messages, a published live stream with its
 * packetizer names, and a generated list of FLV-style audio and video packets.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.LiveStreamPacketizerRunner;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.mina.common.ByteBuffer;

/**
 * Test fixture: the server started as Bootstrap.main starts it (config home in a temp folder),
 * vhosts and applications built as their loaders build them past the hidden config names, requests built as
 * RtmpRequestDecoder builds them, and a synthetic live H.264/AAC packet stream (SPS/PPS of a 64x48 baseline picture,
 * AAC LC 22050 Hz mono).
 */
public class HTTPTestServer
{
	/**
	 * The SPS and PPS NAL units that liveStream puts into its AVC config record; they are public
	 * so tests can compare them with a packetizer's output.
	 */
	public static final byte[] SPS = hex("6742c00ad9047b011000000300100000030140f1226480");
	public static final byte[] PPS = hex("68cb8cb2");
	public static final byte[] AACCONFIG = {0x13, (byte)0x88};

	private static File home = null;
	private static boolean startedServer = false;
	private static String oldConfigHome = null;
	/**
	 * The number of startServer calls not yet matched by stopServer; home and the server stay
	 * alive while it is above zero.
	 */
	private static int users = 0;

	/**
	 * Starts the server as Bootstrap.main does, with its config home in a temp folder (once for all users).
	 */
	public static synchronized Server startServer() throws Exception
	{
		Server server = Server.getInstance();
		// Only the first user sets things up; later callers get the running server and just raise
		// the count.
		if (users++ == 0)
		{
			home = Files.createTempDirectory("httptest").toFile();
			new File(home, "conf").mkdirs();
			// A server that is already running is left alone, and with startedServer false it is
			// not stopped later either.
			if (!server.isRunning())
			{
				// The previous config home is kept so that stopServer can restore it or clear it.
				oldConfigHome = System.getProperty(Bootstrap.PROP_CONFIGHOME);
				System.setProperty(Bootstrap.PROP_CONFIGHOME, home.getPath());
				server.startServer();
				startedServer = true;
			}
		}
		return server;
	}

	public static synchronized void stopServer()
	{
		if (--users == 0)
		{
			if (startedServer)
			{
				Server.getInstance().stopServer();
				if (oldConfigHome == null)
					System.clearProperty(Bootstrap.PROP_CONFIGHOME);
				else
					System.setProperty(Bootstrap.PROP_CONFIGHOME, oldConfigHome);
				startedServer = false;
			}
			// The last user deletes home whether or not this class started the server.
			delete(home);
		}
	}

	/**
	 * A vhost made and initialised as Server.startVHost does, with its home in the temp folder.
	 */
	public static synchronized VHost startVHost(String name) throws Exception
	{
		startServer();
		VHost vhost = (VHost)VHostSingleton.getInstance(name, true);
		// Init reads the vhost home made by vhostHome, which needs home to have been set by
		// startServer.
		VHostSingleton.init(name, vhostHome(name));
		return vhost;
	}

	public static String vhostHome(String name)
	{
		File vhostHome = new File(home, name);
		// Makes home/name/conf; home must already be set by startServer.
		new File(vhostHome, "conf").mkdirs();
		return vhostHome.getPath();
	}

	public static synchronized void stopVHost(String name)
	{
		VHostSingleton.shutdown(name);
		stopServer();
	}

	public static File getHome()
	{
		return home;
	}

	/**
	 * Depth first: children are removed before their folder, because File.delete cannot remove a
	 * folder that still holds files.
	 */
	private static void delete(File file)
	{
		File[] files = file.listFiles();
		if (files != null)
			for (File f : files)
				delete(f);
		file.delete();
	}

	/**
	 * An application instance as VHost.getApplication and Application.getAppInstance make it, past the hidden
	 * application folder name (VHost.applicationExists).
	 */
	public static IApplicationInstance appInstance(VHost vhost, String appName)
	{
		return new Application(appName, vhost).getAppInstance("_definst_");
	}

	/**
	 * An HTTP request as RtmpRequestDecoder.fillRequestMessage fills it and ServerHandler.dispatchMessage completes it.
	 */
	public static RtmpRequestMessage request(VHost vhost, HostPort hostPort, int protocol, String head, String path) throws Exception
	{
		// ISO-8859-1 maps each char of the head to one byte, so the header length equals
		// head.length().
		byte[] headBytes = head.getBytes("ISO-8859-1");
		RtmpSessionInfo sessionInfo = new RtmpSessionInfo(false, "");
		sessionInfo.setVHost(vhost);
		sessionInfo.setHostPort(hostPort);
		RtmpRequestMessage req = new RtmpRequestMessage();
		req.setProtocol(protocol);
		req.setSessionInfo(sessionInfo);
		req.setHeaderLength(headBytes.length);
		// There is no body: the content length is 0 and the body buffer holds only the head bytes.
		req.setContentLength(0);
		req.setPath(path);
		// The method is the head's first word, e.g. GET.
		req.setMethod(head.substring(0, head.indexOf(' ')));
		req.setProtocolStr("HTTP/1.1");
		req.setBody(ByteBuffer.wrap(headBytes));
		req.setVHostName(vhost.getName());
		req.setVHost(vhost);
		req.setHostPort(hostPort);
		return req;
	}

	/**
	 * Publishes a live stream's packets the way LiveReceiver hands them on: the stream registered under its name, its
	 * codecs recorded, a LiveStreamPacketizerRunner over the named packetizers (past LiveReceiver.java:352, where the
	 * packetizer list is split by a hidden separator).
	 */
	public static IMediaStream publish(VHost vhost, IApplicationInstance appInstance, String streamName, List<AMFPacket> packets, String... packetizerNames)
	{
		// The live stream type is registered once per vhost so that getStreamClientless can make a
		// stream of that type.
		if (vhost.getStreamTypes().getStreamDef("live") == null)
			vhost.getStreamTypes().getStreamDefs().put("live", new StreamItem("live", "com.lanteza.wms.stream.live.MediaStreamLive", null));
		MediaStreamMap streams = appInstance.getStreams();
		IMediaStream stream = streams.getStreamClientless(streams.getNextStreamIndex(), "live");
		stream.setName(streamName);
		streams.setStreamName(stream, streamName);
		// 7 and 10 are the FLV codec ids for AVC and AAC. They match the low nibble of the
		// 0x17/0x27 video headers and the high nibble of 0xAF.
		stream.setPublishVideoCodecId(7);
		stream.setPublishAudioCodecId(10);
		LiveStreamPacketizerRunner runner = new LiveStreamPacketizerRunner(stream, vhost.getHandlerThreadPool());
		Map<String, ILiveStreamPacketizer> packetizers = new HashMap<String, ILiveStreamPacketizer>();
		// Only the names are given; every map value is null.
		for (String name : packetizerNames)
			packetizers.put(name, null);
		runner.setLiveStreamPacketizers(packetizers);
		// Packets are handed over one by one on this thread, and tests poll with await for
		// packetizer output instead of reading it right after publish.
		for (AMFPacket packet : packets)
			runner.handlePacket(packet);
		return stream;
	}

	public static AMFPacket packet(int type, long timecode, byte[] data)
	{
		AMFPacket packet = new AMFPacket(type, 0, data.length);
		System.arraycopy(data, 0, packet.getData(), 0, data.length);
		packet.setAbsTimecode(timecode);
		return packet;
	}

	/**
	 * FLV-style packets of a live stream: AVC and AAC configs, then 10 video frames a second (a key frame every 2 s)
	 * and AAC frames of 1024 samples, for durationMillis.
	 */
	public static List<AMFPacket> liveStream(long durationMillis) throws Exception
	{
		List<AMFPacket> packets = new ArrayList<AMFPacket>();
		ByteArrayOutputStream config = new ByteArrayOutputStream();
		// An AVC sequence header tag: a 0x17 key/AVC byte, packet type 0 and a zero composition
		// time. It holds a decoder configuration record of version 1, profile, compatibility and
		// level copied from SPS[1..3], 4-byte NAL lengths (0xff) and one SPS (0xe1), followed by
		// one PPS.
		config.write(new byte[]{0x17, 0, 0, 0, 0, 1, SPS[1], SPS[2], SPS[3], (byte)0xff, (byte)0xe1, 0, (byte)SPS.length});
		config.write(SPS);
		config.write(new byte[]{1, 0, (byte)PPS.length});
		config.write(PPS);
		packets.add(packet(9, 0, config.toByteArray()));
		// AAC sequence header: 0xAF, then packet type 0 and the two config bytes.
		packets.add(packet(8, 0, new byte[]{(byte)0xAF, 0, AACCONFIG[0], AACCONFIG[1]}));
		long audioFrame = 0;
		for (int frame = 0; frame * 100L < durationMillis; frame++)
		{
			long timecode = frame * 100L;
			// At 100 ms per frame, every 20th frame is a key frame, which is one every 2000 ms.
			boolean key = frame % 20 == 0;
			// Sizes from 60 to 66 make the frames differ and stay under 256, so the low byte of
			// the 4-byte NAL length holds the whole size.
			byte[] nal = new byte[60 + frame % 7];
			// NAL header 0x65 (IDR slice) for key frames and 0x41 (non-IDR slice) otherwise; the
			// second byte marks the frame number.
			nal[0] = (byte)(key ? 0x65 : 0x41);
			nal[1] = (byte)frame;
			ByteArrayOutputStream video = new ByteArrayOutputStream();
			// Video tag: frame-type/codec byte, AVC packet type 1 (NAL units), a three-byte zero
			// composition time, then the big-endian NAL length.
			video.write(new byte[]{(byte)(key ? 0x17 : 0x27), 1, 0, 0, 0, 0, 0, 0, (byte)nal.length});
			video.write(nal);
			packets.add(packet(9, timecode, video.toByteArray()));
			// Emits every audio frame whose time is at or before this video frame. A 1024-sample
			// frame lasts 1024000/22050 ≈ 46.4 ms, truncated, so video frame 1 at 100 ms is
			// followed by audio at 46 and 92 ms, and the audio at 139 waits for the next video
			// frame.
			for (long audioTimecode = audioFrame * 1024000L / 22050; audioTimecode <= timecode; audioTimecode = ++audioFrame * 1024000L / 22050)
			{
				// Two header bytes (0xAF, packet type 1 for raw data) and 20 payload bytes, the
				// first of which holds the audio frame number.
				byte[] audio = new byte[2 + 20];
				audio[0] = (byte)0xAF;
				audio[1] = 1;
				audio[2] = (byte)audioFrame;
				packets.add(packet(8, audioTimecode, audio));
			}
		}
		return packets;
	}

	public static void await(String what, long timeoutMillis, Callable<Boolean> condition) throws Exception
	{
		long end = System.currentTimeMillis() + timeoutMillis;
		// The condition is checked before the deadline, so it runs at least once even with a zero
		// timeout.
		while (!condition.call())
		{
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			Thread.sleep(20);
		}
	}

	public static byte[] hex(String str)
	{
		// Two hex digits make one byte; an odd trailing digit is ignored.
		byte[] ret = new byte[str.length() / 2];
		for (int i = 0; i < ret.length; i++)
			ret[i] = (byte)Integer.parseInt(str.substring(i * 2, i * 2 + 2), 16);
		return ret;
	}
}
