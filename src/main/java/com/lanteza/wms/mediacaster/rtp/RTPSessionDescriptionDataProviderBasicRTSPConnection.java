/*
 * Shares one lazily built MINA SocketConnector for opening RTSP TCP connections. getInstance hands
 * out a single process-wide instance created under instanceLock. connect blocks until the
 * connection is made or fails, and can bind to a given local address. It returns the IoSession, or
 * null when MINA reports the failure as a RuntimeIOException.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.HostPortConfig;

import java.net.InetSocketAddress;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.RuntimeIOException;
import org.apache.mina.transport.socket.nio.SocketConnector;
import org.apache.mina.transport.socket.nio.SocketConnectorConfig;

public class RTPSessionDescriptionDataProviderBasicRTSPConnection
{
	private static RTPSessionDescriptionDataProviderBasicRTSPConnection instance = null;
	private static Object instanceLock = new Object();
	
	private SocketConnector connector = null;
	private SocketConnectorConfig connectorConfig = null;
	private HostPortConfig hostPortConfig = new HostPortConfig();
	    		
	public static RTPSessionDescriptionDataProviderBasicRTSPConnection getInstance()
    {
		synchronized (instanceLock)
    	{
			if (instance == null)
				instance = new RTPSessionDescriptionDataProviderBasicRTSPConnection();
			return instance;
    	}
    }
	
	public RTPSessionDescriptionDataProviderBasicRTSPConnection()
	{
		hostPortConfig.setReuseAddress(true);
		hostPortConfig.setKeepAlive(true);
	}

	/**
	 * Creates connector and connectorConfig together on first use, so connect must call this
	 * before touching connectorConfig.
	 */
	private final SocketConnector getConnector()
	{
		if (connector == null)
		{
			connector = new SocketConnector();
			connectorConfig = new SocketConnectorConfig();
			
			hostPortConfig.configureSocketConnector(connectorConfig);
		}
		
		return connector;
	}
	
	public IoSession connect(IoHandlerAdapter adapter, String rtspHost, int rtspPort, int connectTimeout, String ipAddr) 
	{
		IoSession rtspSession = null;
		
		try
		{
	        SocketConnector connector = getConnector();
	        // The timeout is written into the shared config on every call, so each connection uses
	        // the caller's value.
	        connectorConfig.setConnectTimeout(connectTimeout);
	        
	        ConnectFuture future = null;
	        
	        if(ipAddr != null)
	        	future = connector.connect(new InetSocketAddress(rtspHost, rtspPort), new InetSocketAddress(ipAddr, 0), adapter, connectorConfig);
	        else
	        	future = connector.connect(new InetSocketAddress(rtspHost, rtspPort), adapter, connectorConfig);
	        
	        // Blocks until the attempt ends; in MINA, getSession then throws RuntimeIOException if
	        // the connection failed, which the catch turns into null.
	        future.join();
	
	        rtspSession = future.getSession();
		}
		catch (RuntimeIOException e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPConnection.class).error(Base64.lastIndexOf("", 91 + 105)+rtspHost+""+rtspPort+Base64.lastIndexOf("", 62 - 41)+e.toString());
			rtspSession = null;
		}
	
        return rtspSession;
	}	

}
