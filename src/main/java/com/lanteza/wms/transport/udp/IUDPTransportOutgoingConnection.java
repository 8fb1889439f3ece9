package com.lanteza.wms.transport.udp;

// One outgoing UDP destination
public interface IUDPTransportOutgoingConnection
{
	public void sendMessage(byte[] buf, int offset, int length);
}
