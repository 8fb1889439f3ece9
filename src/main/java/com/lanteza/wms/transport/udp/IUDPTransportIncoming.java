package com.lanteza.wms.transport.udp;

import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.vhost.IVHost;

// Receives unicast UDP on bound local ports
public interface IUDPTransportIncoming
{
	public void init(int maxConnectors, IVHost vhost);
	public IUDPTransportIncomingConnection bind(RTPUDPDatagramConfig networkConfig, IUDPMessageHandler messageHandler, String localAddress, int localPort);
	public void unbind(IUDPTransportIncomingConnection connection);
	public long getConnectionCount();
}
