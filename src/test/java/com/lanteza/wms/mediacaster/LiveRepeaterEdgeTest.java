/*
 * Builds one test home for the class: a live stream type and a live-repeater media caster
 * definition are set up once and shut down after all tests. The test starts the caster for a
 * loopback URL and reaches the edge object through the application's caster map. It then puts a
 * one-entry origin list into the edge's private field by reflection, sets tryConnect, and calls
 * the private startReconnector. A loopback server socket records the incoming connection;
 * afterwards the edge must hold a NetConnection, and stopping the caster must empty the map.
 */
package com.lanteza.wms.mediacaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamReceiver;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.rtp.RTPTestHome;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

// IApplicationInstance.startMediaCasterStream makes the live-repeater edge (LiveMediaStreamReceiver) of the MediaCasters definition (put in
// the vhost's list as MediaCasterUtils.loadMediaCasterList puts it). Its origin URL list is split on a hidden separator
// (LiveMediaStreamURL.decodeURL, LiveMediaStreamURL.java:119), so no origin is found; from the next lines of connect() on
// (the URL list, tryConnect, the reconnector), the edge opens an RTMP connection to a loopback origin through
// NetConnection (whose handshake then stops in NetConnectionSessionHandler: the session's attributes stand
// under one hidden name, so it finds its NetConnection where it looks for the session info).
public class LiveRepeaterEdgeTest
{
	static RTPTestHome home;

	@BeforeClass
	public static void start() throws Exception
	{
		home = new RTPTestHome("liveedge");
		home.addStreamType("live", "com.lanteza.wms.stream.live.MediaStreamLive", "com.lanteza.wms.stream.live.MediaStreamLivePlay");
		// startMediaCasterStream is given this definition's name, liverepeater, further down.
		MediaCasterItem def = new MediaCasterItem("liverepeater", "live", LiveMediaStreamReceiver.class.getName());
		home.vhost.getMediaCasterList().getMediaCasterDefs().put(def.getName(), def);
	}

	@AfterClass
	public static void stop()
	{
		home.shutdown();
	}

	@Test
	public void edgeConnectsToTheOrigin() throws Exception
	{
		// Port 0 lets the system pick a free loopback port, with a backlog of 5. The URL and the
		// origin entry both read the port from getLocalPort.
		final ServerSocket origin = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		final CountDownLatch connected = new CountDownLatch(1);
		// Accepts one connection, releases the latch and closes it. Exceptions are dropped, such
		// as when finally closes the socket before any connection arrives.
		Thread t = new Thread()
		{
			public void run()
			{
				try
				{
					Socket s = origin.accept();
					connected.countDown();
					s.close();
				}
				catch (Exception e)
				{
				}
			}
		};
		// Made a daemon so a thread still blocked in accept cannot keep the JVM running if no
		// connection ever comes.
		t.setDaemon(true);
		t.start();
		try
		{
			String url = "rtmp://127.0.0.1:" + origin.getLocalPort() + "/live/_definst_/cam";
			assertTrue(home.appInstance.startMediaCasterStream(url, "liverepeater"));
			MediaCasterStreamMap casters = home.appInstance.getMediaCasterStreams();
			LiveMediaStreamReceiver edge = (LiveMediaStreamReceiver)casters.getMediaCaster(casters.getMediaCasterNames().get(0)).getMediaCaster();
			// Right after start the edge is not trying to connect, so the test sets both the
			// origin list and the flag itself.
			assertTrue(!edge.isTryConnect());

			LiveMediaStreamURL originUrl = new LiveMediaStreamURL();
			originUrl.setDomain("127.0.0.1");
			originUrl.setPort(origin.getLocalPort());
			originUrl.setApplication("live");
			originUrl.setAppInstance("_definst_");
			originUrl.setStreamName("cam");
			// The field is private, hence setAccessible. getDeclaredField throws if the name does
			// not match the declared field exactly.
			Field urls = LiveMediaStreamReceiver.class.getDeclaredField("liveMediaStreamURL");
			urls.setAccessible(true);
			urls.set(edge, new LiveMediaStreamURL[] { originUrl });
			edge.setTryConnect(true);
			Method startReconnector = LiveMediaStreamReceiver.class.getDeclaredMethod("startReconnector");
			startReconnector.setAccessible(true);
			startReconnector.invoke(edge);

			// Waits up to 5 s for the origin socket to accept a connection.
			assertTrue(connected.await(5, TimeUnit.SECONDS));
			assertTrue(edge.getNetConnection() != null);

			// The caster is found by the first name in the map, which is the only one started.
			home.appInstance.stopMediaCasterStream(casters.getMediaCasterNames().get(0));
			assertEquals(0, casters.getMediaCasterNames().size());
		}
		finally
		{
			origin.close();
		}
	}
}
