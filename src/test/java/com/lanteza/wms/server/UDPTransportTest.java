package com.lanteza.wms.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.IUDPTransport;
import com.lanteza.wms.rtp.transport.IUDPTransportSession;
import com.lanteza.wms.rtp.transport.RTPMulticastListener;
import com.lanteza.wms.rtp.transport.RTPMulticastListener2;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMina;
import com.lanteza.wms.transport.udp.IUDPTransportIncomingConnection;
import com.lanteza.wms.transport.udp.IUDPTransportOutgoingConnection;
import com.lanteza.wms.transport.udp.UDPPortManager;
import com.lanteza.wms.transport.udp.UnicastIncoming;
import com.lanteza.wms.transport.udp.UnicastOutgoing;
import com.lanteza.wms.transport.udp.UnicastOutgoingConnection;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

// The server's UDP port manager and port sharing (the transport RTPStream.getUDPTransport takes from the server),
// and the unicast incoming/outgoing transports (no caller creates them)
public class UDPTransportTest
{
	static class CountingHandler implements IUDPMessageHandler
	{
		AtomicInteger messages = new AtomicInteger();
		public void handleMessage(SocketAddress remoteAddress, Object message) { messages.incrementAndGet(); }
		public void sessionOpened(IUDPTransportSession session) {}
		public void sessionClosed(IUDPTransportSession session) {}
	}

	static void send(int port) throws Exception
	{
		DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		socket.send(new DatagramPacket(new byte[] { 1, 2, 3 }, 3, InetAddress.getLoopbackAddress(), port));
		socket.close();
	}

	static void await(AtomicInteger count, int value) throws Exception
	{
		for (int i = 0; i < 100 && count.get() < value; i++)
			Thread.sleep(20);
	}

	// the socket closes on the transport's own thread: wait up to a second
	static boolean isFree(int port) throws Exception
	{
		for (int i = 0; i < 50; i++)
		{
			try
			{
				new DatagramSocket(new InetSocketAddress("127.0.0.1", port)).close();
				return true;
			}
			catch (java.net.SocketException e)
			{
				Thread.sleep(20);
			}
		}
		return false;
	}

	@Test
	public void portManagerAndSharing() throws Exception
	{
		ServerTestSupport support = new ServerTestSupport("_udp_");
		Server server = support.start();
		try
		{
			// auto-assigned pairs: even/odd, never handed out twice until released
			UDPPortManager portManager = server.getUDPPortManager();
			int first = portManager.acquireUDPPortPair();
			int second = portManager.acquireUDPPortPair();
			assertEquals(0, first % 2);
			assertTrue(second != first);
			assertEquals(-1, portManager.acquireUDPPortPair(first + 1));
			assertTrue(server.getUDPPortSharingManager().isPortAutoAssigned(first));
			portManager.releaseUDPPortPair(first);
			portManager.releaseUDPPortPair(second);
			assertFalse(server.getUDPPortSharingManager().isPortAutoAssigned(first));

			// two transports on one configured (not auto-assigned) incoming port share one socket; both get each packet
			int port = ServerTestSupport.freePort();
			IUDPTransport one = server.getUDPPortSharingManager().getTransport(false);
			IUDPTransport two = server.getUDPPortSharingManager().getTransport(false);
			one.setRTPContext(support.vhost.getRTPContext());
			two.setRTPContext(support.vhost.getRTPContext());
			CountingHandler handlerOne = new CountingHandler();
			CountingHandler handlerTwo = new CountingHandler();
			InetSocketAddress address = one.bind(new RTPUDPDatagramConfig(), handlerOne, "127.0.0.1", port, null, -1, 1);
			two.bind(new RTPUDPDatagramConfig(), handlerTwo, "127.0.0.1", port, null, -1, 1);
			send(port);
			await(handlerOne.messages, 1);
			await(handlerTwo.messages, 1);
			assertEquals(1, handlerOne.messages.get());
			assertEquals(1, handlerTwo.messages.get());
			one.unbind(address);
			try
			{
				new DatagramSocket(new InetSocketAddress("127.0.0.1", port)).close();
				assertTrue("shared port closed while a transport still uses it", false);
			}
			catch (java.net.SocketException e)
			{
			}
			two.unbind(address);
			assertTrue(isFree(port));
		}
		finally
		{
			support.stop();
		}
	}

	@Test
	public void unicastIncomingOutgoing() throws Exception
	{
		ServerTestSupport support = new ServerTestSupport("_unicast_");
		support.start();
		UnicastIncoming incoming = new UnicastIncoming();
		UnicastOutgoing outgoing = new UnicastOutgoing();
		try
		{
			incoming.init(2, support.vhost);
			outgoing.init(2, support.vhost);
			int port = ServerTestSupport.freePort();
			CountingHandler handler = new CountingHandler();
			IUDPTransportIncomingConnection in = incoming.bind(new RTPUDPDatagramConfig(), handler, "127.0.0.1", port);
			IUDPTransportOutgoingConnection out = outgoing.connect(new RTPUDPDatagramConfig(), "127.0.0.1", port);
			assertEquals(1, incoming.getConnectionCount());
			assertEquals(1, outgoing.getConnectionCount());
			((UnicastOutgoingConnection)out).getConnectFuture().join();
			out.sendMessage(new byte[] { 9, 8, 7, 6 }, 1, 2);
			await(handler.messages, 1);
			assertEquals(1, handler.messages.get());
			outgoing.disconnect(out);
			incoming.unbind(in);
			assertTrue(isFree(port));
		}
		finally
		{
			support.stop();
		}
	}

	// a datagram on the port of a shared multicast listener goes to the handler of the group bound there
	@Test
	public void multicastListenerHandsDatagramsToItsGroup() throws Exception
	{
		int port = ServerTestSupport.freePort();
		RTPMulticastListener2 listener = new RTPMulticastListener2(new RTPUDPDatagramConfig(), port, null);
		CountingHandler handler = new CountingHandler();
		listener.bind("239.1.2.3", handler);
		listener.start();
		send(port);
		await(handler.messages, 1);
		listener.quit();
		assertEquals(1, handler.messages.get());
	}

	// an incoming bind on a port that another socket holds fails: no address comes back and the address is not
	// kept locked, so a bind once the port is free works
	@Test
	public void minaBindOnBusyPortFails() throws Exception
	{
		ServerTestSupport support = new ServerTestSupport("_busy_");
		support.start();
		DatagramSocket busy = new DatagramSocket(0);
		try
		{
			RTPUDPTransportMina transport = new RTPUDPTransportMina();
			transport.setRTPContext(support.vhost.getRTPContext());
			int port = busy.getLocalPort();
			assertEquals(null, transport.bind(new RTPUDPDatagramConfig(), new CountingHandler(), "127.0.0.1", port, null, -1, 1));
			busy.close();
			InetSocketAddress address = transport.bind(new RTPUDPDatagramConfig(), new CountingHandler(), "127.0.0.1", port, null, -1, 1);
			assertTrue(address != null);
			transport.unbind(address);
		}
		finally
		{
			busy.close();
			support.stop();
		}
	}

	// an outgoing bind (play) whose connect fails gives no address back and keeps the address unlocked, through the
	// server's transport: no destination port (the connect throws), and a local port another socket holds (the
	// connect's future fails); a bind with a destination on a free port then works
	@Test
	public void outgoingBindWhoseConnectFailsGivesNoAddress() throws Exception
	{
		ServerTestSupport support = new ServerTestSupport("_connect_");
		Server server = support.start();
		DatagramSocket busy = new DatagramSocket(0);
		try
		{
			IUDPTransport transport = server.getUDPPortSharingManager().getTransport(false);
			transport.setRTPContext(support.vhost.getRTPContext());
			int port = ServerTestSupport.freePort();
			int dest = ServerTestSupport.freePort();
			assertEquals(null, transport.bind(new RTPUDPDatagramConfig(), new CountingHandler(), "127.0.0.1", port, null, -1, 2));
			assertEquals(null, transport.bind(new RTPUDPDatagramConfig(), new CountingHandler(), "127.0.0.1", busy.getLocalPort(), "127.0.0.1", dest, 2));
			InetSocketAddress address = transport.bind(new RTPUDPDatagramConfig(), new CountingHandler(), "127.0.0.1", port, "127.0.0.1", dest, 2);
			assertTrue(address != null);
			transport.unbind(address);
		}
		finally
		{
			busy.close();
			support.stop();
		}
	}

	// a send-only multicast listener stops once unbound
	@Test
	public void sendOnlyMulticastListenerStopsOnUnbind() throws Exception
	{
		RTPMulticastListener listener = new RTPMulticastListener();
		listener.bind(new RTPUDPDatagramConfig(), null, new CountingHandler(), "127.0.0.1", ServerTestSupport.freePort(), 2);
		listener.setDaemon(true);
		listener.start();
		listener.unbind();
		listener.join(5000);
		assertFalse(listener.isAlive());
		assertFalse(listener.isRunning());
	}
}
