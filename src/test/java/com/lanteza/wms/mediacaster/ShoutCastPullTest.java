package com.lanteza.wms.mediacaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.mediacaster.shoutcast.IShoutCastMetaDataNotify;
import com.lanteza.wms.mediacaster.shoutcast.ShoutCastReceiver;
import com.lanteza.wms.rtp.RTPTestHome;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.mina.common.ByteBuffer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

// IApplicationInstance.startMediaCasterStream (the call of startup streams and the stream manager) runs the
// media caster stream manager, map and factory, which make the SHOUTcast receiver of the MediaCasters definition (the
// definition list never loads: its file and element names are hidden, so it is put in the vhost's list as
// MediaCasterUtils.loadMediaCasterList puts it). The receiver pulls from a loopback ICY server.
public class ShoutCastPullTest
{
	static RTPTestHome home;

	@BeforeClass
	public static void start() throws Exception
	{
		home = new RTPTestHome("shoutcast");
		home.addStreamType("live", "com.lanteza.wms.stream.live.MediaStreamLive", "com.lanteza.wms.stream.live.MediaStreamLivePlay");
		MediaCasterItem def = new MediaCasterItem("shoutcast", "live", ShoutCastReceiver.class.getName());
		home.vhost.getMediaCasterList().getMediaCasterDefs().put(def.getName(), def);
	}

	@AfterClass
	public static void stop()
	{
		home.shutdown();
	}

	// the receiver connects and asks for the path, its decoder finds the MP3 frames after the ICY header and reports the
	// encoding (44.1 kHz, 2 channels, 1152 samples a frame; the frames then go into the live stream, where its licence
	// check stops them), larger frames later on included; stopping the stream closes the connection and drops the media caster
	@Test
	public void startPullAndStop() throws Exception
	{
		final ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		final StringBuffer request = new StringBuffer();
		final CountDownLatch requested = new CountDownLatch(1);
		final CountDownLatch closed = new CountDownLatch(1);
		Thread icy = new Thread()
		{
			public void run()
			{
				try
				{
					Socket s = server.accept();
					InputStream in = s.getInputStream();
					byte[] buf = new byte[1024];
					int n = in.read(buf);
					request.append(new String(buf, 0, n, "ISO-8859-1"));
					requested.countDown();
					s.setSoTimeout(5000);
					while (in.read(buf) >= 0)
						;
					closed.countDown();
					s.close();
				}
				catch (Exception e)
				{
				}
			}
		};
		icy.setDaemon(true);
		icy.start();
		try
		{
			String url = "http://127.0.0.1:" + server.getLocalPort() + "/radio";
			assertTrue(home.appInstance.startMediaCasterStream(url, "shoutcast"));
			MediaCasterStreamMap casters = home.appInstance.getMediaCasterStreams();
			assertEquals(1, casters.getMediaCasterNames().size());
			ShoutCastReceiver receiver = (ShoutCastReceiver)casters.getMediaCaster(casters.getMediaCasterNames().get(0)).getMediaCaster();
			final int[] info = new int[3];
			final CountDownLatch encodeInfo = new CountDownLatch(1);
			receiver.addMetaDataListener(new IShoutCastMetaDataNotify()
			{
				public void onHeaderData(ShoutCastReceiver r, Map<String, String> headerData) {}
				public void onMetaData(ShoutCastReceiver r, Map<String, String> metaData) {}
				public void onAACEncodeInfo(ShoutCastReceiver r, int frequency, int channels, int frameSize) {}
				public void onMP3EncodeInfo(ShoutCastReceiver r, int frequency, int channels, int frameSize)
				{
					info[0] = frequency;
					info[1] = channels;
					info[2] = frameSize;
					encodeInfo.countDown();
				}
			});
			assertTrue(requested.await(5, TimeUnit.SECONDS));
			assertTrue(request.toString().startsWith("/radio"));

			// the answer as MediaCasterSessionHandler.deliverData hands it on: messageReceived stops before it, the
			// session's message queue, media caster and peer address stand under one hidden attribute name
			// (MediaCasterSessionHandler.java:21-23, 36, 61)
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			answer.write("ICY 200 OK\r\nicy-name:test\r\ncontent-type:audio/mpeg\r\nicy-br:128\r\n\r\n".getBytes("ISO-8859-1"));
			byte[] frame = new byte[417]; // MPEG-1 layer III 128 kbit/s 44.1 kHz joint stereo
			frame[0] = (byte)0xff;
			frame[1] = (byte)0xfb;
			frame[2] = (byte)0x90;
			frame[3] = 0x44;
			for (int i = 0; i < 40; i++)
				answer.write(frame);
			byte[] data = answer.toByteArray();
			receiver.onData(ByteBuffer.wrap(Arrays.copyOfRange(data, 0, 5000)));
			receiver.onData(ByteBuffer.wrap(Arrays.copyOfRange(data, 5000, data.length)));
			assertTrue(encodeInfo.await(5, TimeUnit.SECONDS));
			assertEquals(44100, info[0]);
			assertEquals(2, info[1]);
			assertEquals(1152, info[2]);
			// a variable bit rate source: later frames (320 kbit/s) are larger than the first, the packet buffer holds them
			frame = new byte[1044];
			frame[0] = (byte)0xff;
			frame[1] = (byte)0xfb;
			frame[2] = (byte)0xe0;
			frame[3] = 0x44;
			answer.reset();
			for (int i = 0; i < 12; i++)
				answer.write(frame);
			receiver.onData(ByteBuffer.wrap(answer.toByteArray()));
			assertEquals(1 + 4 * 1044, receiver.getStream().getAudioSize()); // the last packet: the frame tag and four frames

			home.appInstance.stopMediaCasterStream(casters.getMediaCasterNames().get(0));
			assertTrue(closed.await(5, TimeUnit.SECONDS));
			assertEquals(0, casters.getMediaCasterNames().size());
		}
		finally
		{
			server.close();
		}
	}
}
