/*
 * Builds a test home with a live stream type and an RTP media caster definition, and starts that
 * caster for an rtsp URL on a loopback server. It then wraps the caster in a basic
 * session-description provider and runs the provider's RTSP worker by hand. The server thread
 * records the first read from the client and then drains the stream until it ends. Its two latches
 * show first that a request carrying the URL arrived, then that the worker's close reached the
 * socket. Stopping the caster must leave the map empty.
 */
package com.lanteza.wms.mediacaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.mediacaster.rtp.RTPMediaCaster;
import com.lanteza.wms.mediacaster.rtp.RTPSessionDescriptionDataProviderBasic;
import com.lanteza.wms.mediacaster.rtp.RTPSessionDescriptionDataProviderBasicRTSPWorker;
import com.lanteza.wms.rtp.RTPTestHome;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

// IApplicationInstance.startMediaCasterStream makes the RTP media caster of the MediaCasters definition (put in the vhost's list as
// MediaCasterUtils.loadMediaCasterList puts it). Its data provider's class name is hidden (RTPMediaCaster.java:47), and the
// provider takes every URL for a single-port stream (hidden scheme, RTPSessionDescriptionDataProviderBasic.java:99), so the
// RTSP client worker is run from the provider's RTSP branch on: it connects to a loopback RTSP server and asks for the URL.
public class RTSPPullTest
{
	static RTPTestHome home;

	@BeforeClass
	public static void start() throws Exception
	{
		home = new RTPTestHome("rtsppull");
		home.addStreamType("live", "com.lanteza.wms.stream.live.MediaStreamLive", "com.lanteza.wms.stream.live.MediaStreamLivePlay");
		MediaCasterItem def = new MediaCasterItem("rtp", "live", RTPMediaCaster.class.getName());
		home.vhost.getMediaCasterList().getMediaCasterDefs().put(def.getName(), def);
	}

	@AfterClass
	public static void stop()
	{
		home.shutdown();
	}

	@Test
	public void rtspWorkerAsksTheSource() throws Exception
	{
		final ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		// Filled by the server thread and read only after the requested latch is released, which
		// orders the write before the read.
		final StringBuffer request = new StringBuffer();
		final CountDownLatch requested = new CountDownLatch(1);
		final CountDownLatch closed = new CountDownLatch(1);
		Thread rtsp = new Thread()
		{
			public void run()
			{
				try
				{
					Socket s = server.accept();
					// A 5 s read timeout keeps the thread from blocking forever if the client
					// never sends or never closes.
					s.setSoTimeout(5000);
					InputStream in = s.getInputStream();
					byte[] buf = new byte[4096];
					// Only the first read is recorded. If the client closes first, n is -1, and
					// the resulting exception ends the thread without releasing either latch.
					int n = in.read(buf);
					request.append(new String(buf, 0, n, "ISO-8859-1"));
					requested.countDown();
					// Reads until -1, the client closing, so the closed latch counts down only
					// after the worker's close has reached the socket.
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
		rtsp.setDaemon(true);
		rtsp.start();
		try
		{
			String url = "rtsp://127.0.0.1:" + server.getLocalPort() + "/live/cam";
			assertTrue(home.appInstance.startMediaCasterStream(url, "rtp"));
			MediaCasterStreamMap casters = home.appInstance.getMediaCasterStreams();
			RTPMediaCaster caster = (RTPMediaCaster)casters.getMediaCaster(casters.getMediaCasterNames().get(0)).getMediaCaster();

			RTPSessionDescriptionDataProviderBasic provider = new RTPSessionDescriptionDataProviderBasic();
			// The provider is given the caster before the worker is built around it.
			provider.init(caster);
			RTPSessionDescriptionDataProviderBasicRTSPWorker worker = new RTPSessionDescriptionDataProviderBasicRTSPWorker(provider, home.appInstance);
			assertTrue(worker.doConnect(url, 3000));
			assertTrue(requested.await(5, TimeUnit.SECONDS));
			String req = request.toString();
			// The URL must appear with a space on each side, as the target sits between the method
			// and the protocol in an RTSP request line.
			assertTrue(req, req.indexOf(" " + url + " ") >= 0);
			worker.close();
			assertTrue(closed.await(5, TimeUnit.SECONDS));

			home.appInstance.stopMediaCasterStream(casters.getMediaCasterNames().get(0));
			assertEquals(0, casters.getMediaCasterNames().size());
		}
		finally
		{
			server.close();
		}
	}
}
