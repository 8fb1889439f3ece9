/*
 * Passes writes to the multicast listener set by init; until init is called with a listener,
 * writes are dropped.
 */
package com.lanteza.wms.rtp.transport;

import java.net.SocketAddress;

public class RTPMulticastTransportSession implements IUDPTransportSession
{
	private RTPMulticastListener listener = null;

	public void init(RTPMulticastListener listener)
	{
		this.listener = listener;
	}

	public void write(byte[] buffer, int offset, int length, SocketAddress destination)
	{
		if (listener != null)
			listener.write(buffer, offset, length, destination);
	}
}
