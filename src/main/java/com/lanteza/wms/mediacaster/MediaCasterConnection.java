/*
 * Opens outgoing TCP connections for media casters. Each instance uses a single MINA socket
 * connector, created on first use from the virtual host's media caster settings and thread pool.
 * connect blocks until the attempt finishes, then returns the session. If the attempt raises a
 * RuntimeIOException, the error is logged and connect returns null.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHost;

import java.net.InetSocketAddress;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.RuntimeIOException;
import org.apache.mina.transport.socket.nio.SocketConnector;
import org.apache.mina.transport.socket.nio.SocketConnectorConfig;

public class MediaCasterConnection
{
	private VHost vhost = null;
	private SocketConnector connector = null;
	private SocketConnectorConfig connectorConfig = null;

	public MediaCasterConnection(VHost vhost)
	{
		this.vhost = vhost;
	}

	/**
	 * Built on first use. connectorConfig is created in the same step, so connect must call this
	 * method before it passes connectorConfig along.
	 */
	private final SocketConnector getConnector()
	{
		if (connector == null)
		{
			connector = new SocketConnector(vhost.getMediaCasterSettings().getMediaCasterProcessorCount(), vhost.getThreadPool().getExecutor());
			connectorConfig = new SocketConnectorConfig();
			vhost.getMediaCasterSettings().getMediaCasterHostPortConfig().configureSocketConnector(connectorConfig);
		}
		return connector;
	}

	public IoSession connect(IoHandlerAdapter sessionHandler,String connectStr,int descriptionPort,int timeout)
	{
		return connect(sessionHandler, connectStr, descriptionPort, timeout, null);
	}
	
	/**
	 * With localBindAddress null the local address is left to the system. Otherwise the socket
	 * binds to that address with port 0, so the port is chosen automatically.
	 */
	public IoSession connect(IoHandlerAdapter sessionHandler,String connectStr,int descriptionPort,int timeout, String localBindAddress)
	{
		SocketConnector connector = getConnector();
		ConnectFuture connectFuture = null;
		IoSession session = null;
		try
		{
			connectFuture = null;
			if(localBindAddress!=null)
			{
				connectFuture = connector.connect(new InetSocketAddress(connectStr, descriptionPort), new InetSocketAddress(localBindAddress, 0), sessionHandler, connectorConfig);
			}
			else
			{
				connectFuture = connector.connect(new InetSocketAddress(connectStr, descriptionPort), sessionHandler, connectorConfig);
			}
			// join waits for the attempt to finish. getSession reports a failed attempt by
			// throwing RuntimeIOException, which the catch turns into a null return.
			connectFuture.join();
			session = connectFuture.getSession();
		}
		catch(RuntimeIOException rioe)
		{
			WMSLoggerFactory.getLogger(MediaCasterConnection.class).error(Base64.lastIndexOf("",108+1)+connectStr+""+descriptionPort+Base64.lastIndexOf("",1197/248)+rioe.toString());
		}
		
		return session;
	}
}
