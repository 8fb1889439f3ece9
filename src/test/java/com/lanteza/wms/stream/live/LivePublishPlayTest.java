package com.lanteza.wms.stream.live;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamActionNotify3;
import com.lanteza.wms.stream.StreamsTestHost;
import com.lanteza.wms.stream.StreamsTestHost.Message;

import java.lang.reflect.Proxy;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class LivePublishPlayTest
{
	static StreamsTestHost host;

	@BeforeClass
	public static void start() throws Exception
	{
		host = new StreamsTestHost();
		host.streamType("livefeed", PacketsLiveStream.class.getName(), MediaStreamLivePlay.class.getName());
	}

	@AfterClass
	public static void stop()
	{
		host.close();
	}

	static String media(List<Message> out)
	{
		String media = "";
		for (Message m : out)
			if ((m.type == 8 || m.type == 9) && m.body.length > 0)
				media += m.type + "@" + m.timecode + ":" + m.body.length + " ";
		return media;
	}

	// An RTMP client publishes (ModuleCore.publish), its media messages reach the live stream's
	// receiver; a second client plays the name (ModuleCore.play, MediaStreamLivePlay, LivePlayer) and
	// gets the published packets
	@Test
	public void publishesAndPlaysLive() throws Exception
	{
		Client publisher = host.client("live");
		IMediaStream pub = host.createStream(publisher);
		host.publish(publisher, pub, "cam1", "live");
		assertSame(pub, host.appInstance.getStreams().getStream("cam1"));
		assertTrue(pub instanceof MediaStreamLive);
		// its media messages stop in LiveReceiver.addAudioData/addVideoData at the licence check
		// (LiveReceiver.java:2015-2029, 946-960); past it, a receiver keeping them as LiveReceiver flushes them:

		Client feeder = host.client("livefeed");
		PacketsLiveStream feed = (PacketsLiveStream)host.createStream(feeder);
		host.publish(feeder, feed, "cam2", "live");
		StreamsTestHost.receive(feed, 9, 960, StreamsTestHost.body(200, 0x17));
		StreamsTestHost.receive(feed, 8, 980, StreamsTestHost.body(10, 0xAF));

		Client viewer = host.client("live");
		IMediaStream play = host.createStream(viewer);
		host.play(viewer, play, "cam2");
		assertTrue(play.getPlayer() instanceof MediaStreamLivePlay);
		// a new viewer starts after the packets that are there when it plays
		assertEquals("", media(StreamsTestHost.output(viewer)));

		StreamsTestHost.receive(feed, 8, 1003, StreamsTestHost.body(10, 0xAF));
		StreamsTestHost.receive(feed, 9, 1010, StreamsTestHost.body(40, 0x27));
		// the last key frame first, then the new packets, timecodes from the first of them (1003);
		// the inter frame waits for a key frame
		List<Message> out = StreamsTestHost.output(viewer);
		assertEquals("9@0:200 8@0:10 ", media(out));
		assertEquals(play.getSrc(), out.get(out.size() - 1).streamId);

		StreamsTestHost.receive(feed, 9, 1043, StreamsTestHost.body(30, 0x17));
		StreamsTestHost.receive(feed, 8, 1023, StreamsTestHost.body(10, 0xAF));
		StreamsTestHost.receive(feed, 9, 1053, StreamsTestHost.body(20, 0x27));
		out = StreamsTestHost.output(viewer);
		assertEquals("9@40:30 8@20:10 9@50:20 ", media(out));
		assertEquals(30, Message.ofType(out, 9).get(0).body.length);
		assertEquals(29, Message.ofType(out, 9).get(0).body[29]);
	}

	// a viewer switched (IMediaStream.switchName) to another live stream, none with a metadata provider,
	// goes on with the new stream's packets from its key frame
	@Test
	public void switchesToAnotherLiveStream() throws Exception
	{
		PacketsLiveStream a = (PacketsLiveStream)host.createStream(host.client("livefeed"));
		host.publish((Client)a.getClient(), a, "swa", "live");
		PacketsLiveStream b = (PacketsLiveStream)host.createStream(host.client("livefeed"));
		host.publish((Client)b.getClient(), b, "swb", "live");
		Client viewer = host.client("live");
		IMediaStream play = host.createStream(viewer);
		host.play(viewer, play, "swa");
		String media = "";
		for (long tc = 0; tc <= 80; tc += 40)
		{
			if (tc == 80)
				play.switchName("swb", null, null, null, -2, -1, 0);
			StreamsTestHost.receive(b, 9, tc, StreamsTestHost.body(30, 0x17));
			StreamsTestHost.receive(a, 9, tc, StreamsTestHost.body(20, 0x17));
			media = media(StreamsTestHost.output(viewer));
		}
		// the switch is at the key frame of 80: the new stream's key frame goes out with it
		assertEquals("swb", play.getName());
		assertEquals("9@80:30 ", media);
	}

	// published WebM codec configs (FLV tag header, then the track entry) give the stream's listeners all the
	// track entry holds, to its last element: the audio codec private data, the video frame size
	// (LiveReceiver.notifyCodecInfoAudio/Video, which the receiver calls past its licence check)
	@Test
	public void webmCodecInfoHasTheWholeTrackEntry() throws Exception
	{
		Client publisher = host.client("live");
		MediaStreamLive pub = (MediaStreamLive)host.createStream(publisher);
		host.publish(publisher, pub, "webm1", "live");
		final Object[] info = new Object[2];
		pub.addClientListener((IMediaStreamActionNotify3)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IMediaStreamActionNotify3.class }, (proxy, method, args) -> {
			if (method.getName().startsWith("onCodecInfo"))
				info[method.getName().endsWith("Audio") ? 0 : 1] = args[1];
			return method.getName().equals("hashCode") ? (Object)System.identityHashCode(proxy) : method.getName().equals("equals") ? (Object)(proxy == args[0]) : null;
		}));
		// TrackEntry { TrackNumber 1, CodecPrivate 11 22 33 44 }
		byte[] audio = { (byte)0x9f, 0, (byte)0xae, (byte)0x8a, (byte)0xd7, (byte)0x81, 1, 0x63, (byte)0xa2, (byte)0x84, 0x11, 0x22, 0x33, 0x44 };
		// TrackEntry { TrackNumber 1, Video { PixelWidth 320, PixelHeight 240 } }
		byte[] video = { 0x18, 0, 0, 0, 0, (byte)0xae, (byte)0x8c, (byte)0xd7, (byte)0x81, 1, (byte)0xe0, (byte)0x87, (byte)0xb0, (byte)0x82, 1, 0x40, (byte)0xba, (byte)0x81, (byte)0xf0 };
		AMFPacket packet = new AMFPacket(8, 1, audio.length);
		packet.addData(audio, 0, audio.length);
		pub.liveReceiver.notifyCodecInfoAudio(9, packet);
		packet = new AMFPacket(9, 1, video.length);
		packet.addData(video, 0, video.length);
		pub.liveReceiver.notifyCodecInfoVideo(8, packet);
		assertArrayEquals(new byte[] { 0x11, 0x22, 0x33, 0x44 }, ((MediaCodecInfoAudio)info[0]).getCodecConfig());
		assertEquals("320x240", ((MediaCodecInfoVideo)info[1]).getVideoWidth() + "x" + ((MediaCodecInfoVideo)info[1]).getVideoHeight());
	}
}
