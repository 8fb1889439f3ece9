package com.lanteza.wms.transport.udp;

// Common state of the outgoing UDP connections
public abstract class UDPTransportOutgoingConnectionBase implements IUDPTransportOutgoingConnection
{
	public IUDPTransportOutgoing parent = null;
	public boolean isMulticast = false;
	public boolean isOpen = true;

	public abstract void sendMessage(byte[] buf, int offset, int length);
}
