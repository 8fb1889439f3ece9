/*
 * Starts a vhost with one loopback host port and connects a plain socket to it. The test checks
 * the server side: one vhost session exists, its session info got protocol 1 and a loopback local
 * address, nothing is written back, and the session is not open. After stop, a new connection to
 * the port must be refused.
 */
package com.lanteza.wms.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.vhost.HostPort;

import java.io.OutputStream;
import java.net.Socket;
import java.util.List;

import org.apache.mina.common.IoSession;
import org.junit.Test;

// A vhost HostPort is bound by the server's start; a TCP connection becomes a vhost session, its first bytes are
// routed by protocol, and its first message stops at the licence check (ServerHandler.processMessage)
public class HostPortAcceptTest
{
	/**
	 * Returns the first attribute value that is an RtmpSessionInfo, or null if there is none;
	 * HostPortSSLTest uses it too.
	 */
	static RtmpSessionInfo sessionInfo(IoSession session)
	{
		for (Object key : session.getAttributeKeys())
		{
			if (session.getAttribute((String)key) instanceof RtmpSessionInfo)
				return (RtmpSessionInfo)session.getAttribute((String)key);
		}
		return null;
	}

	@Test
	public void acceptsAndRoutes() throws Exception
	{
		HostPort hostPort = ServerTestSupport.loopbackHostPort();
		ServerTestSupport support = new ServerTestSupport("_hostport_", hostPort);
		support.start();
		Socket socket = null;
		try
		{
			socket = new Socket("127.0.0.1", hostPort.getPort());
			OutputStream out = socket.getOutputStream();
			// An RTMP C0 and C1: one version byte of 3 followed by 1536 handshake bytes, left at
			// zero.
			byte[] c0c1 = new byte[1537];
			c0c1[0] = 3;
			out.write(c0c1);
			out.flush();

			RtmpSessionInfo info = null;
			// Polls every 20 ms for up to 100 rounds (2 s) until the single session has a protocol
			// other than 0, since the session can appear before its first bytes are routed.
			for (int i = 0; i < 100 && (info == null || info.getProtocol() == 0); i++)
			{
				Thread.sleep(20);
				List sessions = support.vhost.getSessions();
				if (sessions.size() == 1)
					info = sessionInfo((IoSession)sessions.get(0));
			}
			assertTrue(info != null);
			assertEquals(1, info.getProtocol());
			assertEquals("127.0.0.1", ((IoSession)support.vhost.getSessions().get(0)).getLocalAddress().toString().replace("/", "").split(":")[0]);
			// no handshake answer: the first message stops at the licence check before the session opens
			socket.setSoTimeout(300);
			try
			{
				// Either outcome passes: the server closes (-1) or stays silent until the 300 ms
				// timeout; any bytes received would fail the test.
				assertEquals(-1, socket.getInputStream().read());
			}
			catch (java.net.SocketTimeoutException e)
			{
			}
			assertFalse(info.isOpen());
		}
		finally
		{
			if (socket != null)
				socket.close();
			support.stop();
		}
		Socket refused = null;
		try
		{
			// After stop the port must refuse connections; reaching the next line means it is
			// still bound.
			refused = new Socket("127.0.0.1", hostPort.getPort());
			assertTrue("host port still bound after stop", false);
		}
		catch (java.net.ConnectException e)
		{
		}
	}
}
