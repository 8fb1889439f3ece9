/*
 * Each group owns its own UDPRunner, so the group's datagrams reach the handler in arrival order,
 * one after another.
 */
package com.lanteza.wms.rtp.transport;

import java.net.SocketAddress;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.common.ByteBuffer;

// one multicast group joined on a shared port (RTPMulticastListener2)
public class RTPMulticastGroup
{
	private String address = null;
	private int port = 0;
	private IUDPMessageHandler messageHandler = null;
	private UDPRunner runner = new UDPRunner();
	private AtomicLong packetCount = new AtomicLong();

	public RTPMulticastGroup(String address, int port, IUDPMessageHandler messageHandler)
	{
		this.address = address;
		this.port = port;
		this.messageHandler = messageHandler;
	}

	public void handleMessage(Executor executor, SocketAddress remoteAddress, ByteBuffer message)
	{
		// The executor passed last is the one used, and a null executor makes the runner call the
		// handler on this thread.
		runner.setExecutor(executor);
		runner.handleMessage(remoteAddress, messageHandler, message);
	}

	public long incPacketCount()
	{
		// Returns the count after this increment; the atomic counter needs no lock.
		return packetCount.incrementAndGet();
	}
}
