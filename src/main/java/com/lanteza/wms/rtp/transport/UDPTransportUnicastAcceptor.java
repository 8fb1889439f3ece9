/*
 * newInstance builds the acceptor on the vhost's transport thread pool, so vhost must be non-null.
 * Each instance also creates its own ExpiringSessionRecycler, which is not attached to the
 * acceptor here; callers take it from getRecycler.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.vhost.IVHost;

import org.apache.mina.common.ExpiringSessionRecycler;
import org.apache.mina.common.IoSessionRecycler;
import org.apache.mina.transport.socket.nio.DatagramAcceptor;

// one MINA datagram acceptor shared by many unicast RTP ports (UDPTransportManager hands them out in turn)
public class UDPTransportUnicastAcceptor
{
	private DatagramAcceptor acceptor = null;
	private IoSessionRecycler recycler = new ExpiringSessionRecycler(0);

	public static UDPTransportUnicastAcceptor newInstance(IVHost vhost)
	{
		UDPTransportUnicastAcceptor instance = new UDPTransportUnicastAcceptor();
		instance.acceptor = new DatagramAcceptor(vhost.getTransportThreadPool().getExecutor());
		return instance;
	}

	public DatagramAcceptor getAcceptor()
	{
		return acceptor;
	}

	public IoSessionRecycler getRecycler()
	{
		return recycler;
	}
}
