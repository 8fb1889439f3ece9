/*
 * Opens outgoing unicast UDP sessions through a fixed-size pool of MINA DatagramConnector objects
 * that share the virtual host's transport executor. init sizes the pool. connect picks a
 * connector, configures it, starts an asynchronous connect and wraps the ConnectFuture in a
 * tracked connection. disconnect decrements the counts, marks the connection closed and closes its
 * session if one exists. init must run before connect.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.RTPUDPHandler;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.ExpiringSessionRecycler;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.IoSessionConfig;
import org.apache.mina.common.ThreadModel;
import org.apache.mina.filter.executor.ExecutorExecutor;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.transport.socket.nio.DatagramConnector;
import org.apache.mina.transport.socket.nio.DatagramConnectorConfig;
import org.apache.mina.transport.socket.nio.DatagramSessionConfig;

public class UnicastOutgoing implements IUDPTransportOutgoing
{
	/**
	 * Selection stops at the first connector holding fewer than this many connections.
	 */
	public static int MINCONNECTIONS = 20;
	
	private IVHost vhost = null;
	private int maxConnectors = -1;
	private ConnectorHolder[] connectorHolders = null;
	private List<UnicastOutgoingConnection> connections = new ArrayList<UnicastOutgoingConnection>();
	private Object connectionLock = new Object();
	private Executor executor = null;
	/**
	 * Total of tracked connections across all connectors, changed under connectionLock.
	 */
	private long connectionCount = 0;

	public UnicastOutgoing()
	{
		super();
	}

	public void init(int maxConnectors, IVHost vhost)
	{
		this.maxConnectors = maxConnectors;
		connectorHolders = new ConnectorHolder[maxConnectors];
		this.vhost = vhost;
		this.executor = this.vhost.getTransportThreadPool().getExecutor();
	}

	/**
	 * Callers hold connectionLock. Trace with counts {20, 5}: slot 0 is not below 20 and is
	 * remembered as the lowest, then slot 1 is below 20, so 1 is returned at once.
	 */
	private final int selectConnectorIndex()
	{
		int connectorIndex = 0;
		int lestaIndex = Integer.MAX_VALUE;

		for (int i = 0; i < connectorHolders.length; i++)
		{
			// found an open spot
			if (connectorHolders[i] == null)
			{
				// Connectors are created lazily, only once every earlier slot has reached
				// MINCONNECTIONS.
				connectorHolders[i] = new ConnectorHolder(new DatagramConnector(executor));
				connectorIndex = i;
				break;
			}
			// found a connector with a low connection count
			else if (connectorHolders[i].count < MINCONNECTIONS)
			{
				connectorIndex = i;
				break;
			}
			// remember the connector with the lowest connection count
			else if (connectorHolders[i].count < lestaIndex)
			{
				lestaIndex = connectorHolders[i].count;
				connectorIndex = i;
			}
		}

		return connectorIndex;
	}

	public IUDPTransportOutgoingConnection connect(RTPUDPDatagramConfig networkConfig, String remoteAddress, int remotePort)
	{
		UnicastOutgoingConnection connection = null;

		try
		{
			synchronized (connectionLock)
			{
				int connectorIndex = selectConnectorIndex();

				ConnectorHolder holder = connectorHolders[connectorIndex];

				InetSocketAddress socketAddress = null;

				// A null remoteAddress targets the wildcard address on remotePort.
				if (remoteAddress == null)
					socketAddress = new InetSocketAddress(remotePort);
				else
					socketAddress = new InetSocketAddress(remoteAddress, remotePort);

				DatagramConnectorConfig config = new DatagramConnectorConfig();
				// The MANUAL thread model plus the ExecutorFilter makes MINA dispatch events on
				// the virtual host's executor.
				config.setThreadModel(ThreadModel.MANUAL);
				config.getFilterChain().addLast(FileChunk.split(810 / 197, ""), new ExecutorFilter(new ExecutorExecutor(executor)));
				config.setSessionRecycler(new ExpiringSessionRecycler(0));

				IoSessionConfig sessionConfig = config.getSessionConfig();
				if (networkConfig != null && sessionConfig instanceof DatagramSessionConfig)
					networkConfig.configureSessionConfig((DatagramSessionConfig) sessionConfig);

				// Unlike the incoming side, no message handler is passed to the I/O handler.
				RTPUDPHandler ioHandler = new RTPUDPHandler(null, socketAddress, null);

				// connect returns a future right away; the session may not exist yet when this
				// method returns.
				ConnectFuture connectFuture = holder.connector.connect(socketAddress, ioHandler, config);

				// The connection is counted as soon as the connect starts, whether or not it later
				// succeeds.
				connection = new UnicastOutgoingConnection(this, holder.connector, connectorIndex, ioHandler, connectFuture);

				connections.add(connection);

				holder.count++;
				connectionCount++;

			}
		}
		catch (Exception e)
		{
			// Errors are logged and printed; the method then returns null if the failure came
			// before the connection was built.
			WMSLoggerFactory.getLogger(UnicastOutgoing.class).error(FileChunk.split(33 * 13, "") + e.toString());
			e.printStackTrace();
		}

		return connection;
	}

	public void disconnect(IUDPTransportOutgoingConnection connection)
	{
		IoSession ioSession = null;
		UnicastOutgoingConnection unicastOutgoingConnection = null;

		try
		{
			synchronized (connectionLock)
			{
				// Only connections this instance created and still tracks are counted down, so a
				// second disconnect changes nothing.
				if (connection instanceof UnicastOutgoingConnection && connections.contains(connection))
				{
					unicastOutgoingConnection = (UnicastOutgoingConnection) connection;

					int connectorIndex = unicastOutgoingConnection.connectorIndex;

					connectorHolders[connectorIndex].count--;
					connectionCount--;

					// The session is read while still under connectionLock; the null check below
					// skips close when no session is returned.
					ioSession = unicastOutgoingConnection.connectFuture.getSession();

					connections.remove(unicastOutgoingConnection);
				}
			}

			if (unicastOutgoingConnection != null)
			{
				synchronized (unicastOutgoingConnection)
				{
					// The flag is cleared before the session is closed, both under the
					// connection's own monitor rather than connectionLock.
					unicastOutgoingConnection.isOpen = false;
					if (ioSession != null)
						ioSession.close();
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(UnicastOutgoing.class).error(FileChunk.split(474 / 125, "") + e.toString());
			e.printStackTrace();
		}
	}

	public long getConnectionCount()
	{
		synchronized (connectionLock)
		{
			return connectionCount;
		}
	}

	/**
	 * Pairs a pooled connector with the number of connections opened through it.
	 */
	class ConnectorHolder
	{
		public DatagramConnector connector = null;
		public int count = 0;

		public ConnectorHolder(DatagramConnector connector)
		{
			super();
			this.connector = connector;
		}
	}

}
