package com.lanteza.wms.transport.udp;

import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.vhost.IVHost;

// Sends unicast UDP to remote ports
public interface IUDPTransportOutgoing
{
	public void init(int maxConnectors, IVHost vhost);
	public IUDPTransportOutgoingConnection connect(RTPUDPDatagramConfig networkConfig, String remoteAddress, int remotePort);
	public void disconnect(IUDPTransportOutgoingConnection connection);
	public long getConnectionCount();
}
