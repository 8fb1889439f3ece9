/*
 * Opens outbound socket sessions for net connections on one vhost, and all calls share a single
 * MINA SocketConnector and config. The connector is built on the first connect, under a lock, from
 * the vhost's processor count, executor and host/port settings, with an RTMP codec filter added
 * last to the chain. Each connect sets the timeout on the shared config, starts the connection
 * with a handler, blocks until it settles, and returns the session, or null if connecting throws
 * RuntimeIOException.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpServerProtocolCodecFactory;
import com.lanteza.wms.vhost.VHost;

import java.net.InetSocketAddress;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.RuntimeIOException;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.SocketConnector;
import org.apache.mina.transport.socket.nio.SocketConnectorConfig;

public class NetConnectionConnection
{
    private VHost vhost = null;
    private SocketConnector connector = null;
    private SocketConnectorConfig connectorConfig = null;
    /**
     * Guards the lazy creation of connector and connectorConfig, so that concurrent first calls
     * build them only once.
     */
    private Object lock = new Object();
    
    public NetConnectionConnection(VHost vhost)
    {
    	this.vhost = vhost;
    }
    
    private final SocketConnector getOrCreateConnector()
    {
        synchronized (lock)
        {
            if (connector == null)
            {
            	connector = new SocketConnector(vhost.getNetConnectionProcessorCount(),vhost.getThreadPool().getExecutor());
                connectorConfig = new SocketConnectorConfig();
                vhost.getNetConnectionHostPortConfig().configureSocketConnector(connectorConfig);
                connectorConfig.getFilterChain().addLast(FileChunk.split(404/71, "ficmj"), new ProtocolCodecFilter(new RtmpServerProtocolCodecFactory()));
            }
        }
        return connector;
    }

    public IoSession connect(INetConnection netConnection, String host, int port, int timeout)
    {
    	// With no handler, the longer overload builds a NetConnectionSessionHandler for
    	// netConnection.
    	return connect(netConnection, host, port, timeout, null);
    }
    
    public IoSession connect(INetConnection netConnection, String host, int port, int timeout, IoHandlerAdapter handler)
    {
        SocketConnector connector = getOrCreateConnector();
        IoSession session = null;

        try
        {
            if (handler == null)
            	handler = new NetConnectionSessionHandler(netConnection);
            // The timeout is turned into whole seconds by integer division, with a floor of 1. For
            // example, 2500 becomes 2, and 400 becomes 0 and is then raised to 1.
            timeout = timeout / 1000;
            if (timeout == 0)
                timeout = 1;
            // This is written to the shared config object that every call passes to connect.
            connectorConfig.setConnectTimeout(timeout);

            ConnectFuture connectFuture = connector.connect(new InetSocketAddress(host, port), handler, connectorConfig);
            // join blocks the caller until the attempt finishes. If the attempt failed, getSession
            // throws RuntimeIOException, which the catch below logs before returning null.
            connectFuture.join();
            session = connectFuture.getSession();
        }
        catch(RuntimeIOException e)
        {
            WMSLoggerFactory.getLogger(NetConnectionConnection.class).warn(Base64.lastIndexOf("MaqEhfgohxdaaS~|}qvb~ww4xsspzcu8#Bdokmm*\u007fc-m`~\u007fwp`N", 573 / 165) + host + ":" + port + FileChunk.split(7-27, "\u0011wn") + e.toString());
            session = null;
        }

        return session;
    }

}
