package com.lanteza.wms.transport.udp;

import java.net.SocketAddress;

// One bound incoming UDP port
public interface IUDPTransportIncomingConnection
{
	public SocketAddress getAddress();
}
