/*
 * newInstance builds the connector on the vhost's transport thread pool, so vhost must be
 * non-null. Each instance also creates its own ExpiringSessionRecycler, which is not attached to
 * the connector here; callers take it from getRecycler.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.vhost.IVHost;

import org.apache.mina.common.ExpiringSessionRecycler;
import org.apache.mina.common.IoSessionRecycler;
import org.apache.mina.transport.socket.nio.DatagramConnector;

// one MINA datagram connector shared by many unicast RTP ports (UDPTransportManager hands them out in turn)
public class UDPTransportUnicastConnector
{
	private DatagramConnector connector = null;
	private IoSessionRecycler recycler = new ExpiringSessionRecycler(0);

	public static UDPTransportUnicastConnector newInstance(IVHost vhost)
	{
		UDPTransportUnicastConnector instance = new UDPTransportUnicastConnector();
		instance.connector = new DatagramConnector(vhost.getTransportThreadPool().getExecutor());
		return instance;
	}

	public DatagramConnector getConnector()
	{
		return connector;
	}

	public IoSessionRecycler getRecycler()
	{
		return recycler;
	}
}
