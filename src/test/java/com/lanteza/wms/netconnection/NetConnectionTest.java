/*
 * Checks the outbound NetConnection of an application instance against the listening port of the
 * same test server. connect opens the socket; the test then sets the session attribute and fires
 * the session-open event itself, which runs the handshake. The handshake handler sends a connect
 * command, which the server-side client receives. After the test joins that client to the origin
 * instance, an echo call returns its argument to the caller's handler, and closing the connection
 * removes the client from the origin.
 */
package com.lanteza.wms.netconnection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.request.RTMPCallsTest;
import com.lanteza.wms.request.RTMPTestServer;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.server.RtmpSessionInfo;

import java.net.InetSocketAddress;

import org.apache.mina.common.IoSession;
import org.junit.Test;

/**
 * The outbound RTMP client, NetConnection of an application instance (as LiveMediaStreamReceiver makes it), against
 * the server's own HostPort as its loopback peer.
 */
public class NetConnectionTest
{
	/**
	 * Records the last result and wakes await; when nc is set, it also acts as the handshake
	 * handler and sends a connect command with app "origin", using a fresh Result.
	 */
	static class Result implements INetConnectionCallResult
	{
		AMFDataList params = null;
		boolean done = false;
		NetConnection nc = null;

		public synchronized void onResult(INetConnection client, RequestFunction function, AMFDataList params)
		{
			this.params = params;
			this.done = true;
			if (nc != null)
			{
				// what LiveMediaStreamReceiver.HandshakeResult does once the handshake is done
				AMFDataObj obj = new AMFDataObj();
				obj.put("app", new AMFDataItem("origin"));
				nc.callConnect(new Result(), obj);
			}
			notifyAll();
		}

		/**
		 * Polls in 50 ms waits until done or 5000 ms have passed, and returns false if no result
		 * came in time.
		 */
		synchronized boolean await() throws InterruptedException
		{
			long end = System.currentTimeMillis() + 5000;
			while (!done && System.currentTimeMillis() < end)
				wait(50);
			return done;
		}
	}

	/**
	 * NetConnection.connect opens the socket through the vhost's NetConnectionConnection; NetConnectionSessionHandler
	 * then stops at its session open (NetConnectionSessionHandler.java:68: the session info and the NetConnection are
	 * kept under one hidden attribute key, lines 41-42). Past that stop: the handshake, the connect command (which the
	 * server reads), a call whose result comes back to its handler, and the close.
	 */
	@Test
	public void outboundConnectionCallsTheServer() throws Exception
	{
		RTMPTestServer server = new RTMPTestServer("rtmpNC");
		try
		{
			IApplicationInstance origin = server.appInstance("origin");
			RTMPTestServer.addModule(origin, "calls", RTMPCallsTest.CallsModule.class);
			IApplicationInstance edge = server.appInstance("edge");

			NetConnection nc = new NetConnection(edge, server.vhost.getNextNetConnectionId());
			Result handshake = new Result();
			handshake.nc = nc;
			nc.connect("127.0.0.1", server.hostPort.getPort(), 5000, handshake);
			IoSession session = nc.getSession();
			assertNotNull(session);
			// The session attribute under the empty key holds the NetConnection itself, and no
			// handshake step has been counted yet.
			assertSame(nc, session.getAttribute(""));
			assertEquals(0, nc.getHandshake());

			// server.open is given the outbound socket's local port and returns the server-side
			// Client that later receives this connection's connect.
			Client serverClient = server.open(((InetSocketAddress)session.getLocalAddress()).getPort());
			// The attribute is replaced with a RtmpSessionInfo, and sessionOpened is fired by
			// hand; this starts the handshake exchange that the await below depends on.
			session.setAttribute("", new RtmpSessionInfo(false, ""));
			session.getFilterChain().fireSessionOpened(session);
			assertTrue(handshake.await());
			// By the time the handshake handler has run, the counter reads 2 and the connect
			// command has been sent.
			assertEquals(2, nc.getHandshake());

			AMFDataList connect = server.awaitConnect(serverClient);
			assertNotNull(connect);
			assertEquals("connect", connect.getString(0));
			assertEquals("origin", ((AMFDataObj)connect.get(2)).getString("app"));

			// joined as ModuleConnect.connect joins a client past its stops (ModuleConnect.java:140-143, :179, :292)
			serverClient.init(origin);
			serverClient.setIsConnected(true);

			Result echo = new Result();
			nc.call("echo", echo, "over the wire");
			// The call is queued first; doIdle is run so it goes out on the socket before the
			// wait.
			nc.doIdle();
			assertTrue(echo.await());
			// Index 3 holds the returned value, after the name, the transaction id and the null
			// command object.
			assertEquals("over the wire", echo.params.getString(3));

			nc.close();
			// The server drops the client asynchronously, so the client count is polled for up to
			// 5 seconds.
			long end = System.currentTimeMillis() + 5000;
			while (origin.getClientCount() > 0 && System.currentTimeMillis() < end)
				Thread.sleep(20);
			assertEquals(0, origin.getClientCount());
		}
		finally
		{
			server.stop();
		}
	}
}
