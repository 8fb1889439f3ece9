/*
 * Binds incoming unicast UDP listeners through a fixed-size pool of MINA DatagramAcceptor objects
 * that share the virtual host's transport executor. init sizes the pool. Each bind picks an
 * acceptor, builds an acceptor config with an executor filter and optional datagram settings, and
 * binds an RTPUDPHandler to the local address, retrying on the wildcard address if that fails.
 * Connections, per-acceptor counts and the total are kept under connectionLock, and unbind
 * reverses them before unbinding the address. init must run before bind, because the pool array is
 * created there.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.RTPUDPHandler;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMina;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.apache.mina.common.IoSessionConfig;
import org.apache.mina.common.ThreadModel;
import org.apache.mina.filter.executor.ExecutorExecutor;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.transport.socket.nio.DatagramAcceptor;
import org.apache.mina.transport.socket.nio.DatagramAcceptorConfig;
import org.apache.mina.transport.socket.nio.DatagramSessionConfig;

public class UnicastIncoming implements IUDPTransportIncoming
{
	/**
	 * Selection stops at the first acceptor holding fewer than this many connections.
	 */
	public static int MINCONNECTIONS = 20;
	
	private IVHost vhost = null;
	private int maxConnectors = -1;
	private ConnectorHolder[] connectorHolders = null;
	private List<UnicastIncomingConnection> connections = new ArrayList<UnicastIncomingConnection>();
	private Object connectionLock = new Object();
	private Executor executor = null;
	/**
	 * Total of tracked connections across all acceptors, changed together with the connections
	 * list.
	 */
	private long connectionCount = 0;

	class ConnectorHolder
	{
		public DatagramAcceptor acceptor = null;
		/**
		 * Connections bound through this acceptor; bind increments it and unbind decrements it.
		 */
		public int count = 0;

		public ConnectorHolder(DatagramAcceptor acceptor)
		{
			super();
			this.acceptor = acceptor;
		}
	}

	public UnicastIncoming()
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
	 * Mutates connectorHolders, so callers hold connectionLock. Trace with counts {25, 22, empty}:
	 * slots 0 and 1 are not below 20, so slot 1 (22) is remembered as the lowest, then the empty
	 * slot 2 gets a new acceptor and 2 is returned. With {25, 22, 30} every slot is full and 1 is
	 * returned.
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
				// Acceptors are created lazily, only after every earlier slot has reached
				// MINCONNECTIONS.
				connectorHolders[i] = new ConnectorHolder(new DatagramAcceptor(executor));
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

	public IUDPTransportIncomingConnection bind(RTPUDPDatagramConfig networkConfig, IUDPMessageHandler messageHandler, String localAddress, int localPort)
	{
		UnicastIncomingConnection connection = null;

		try
		{
			synchronized (connectionLock)
			{
				int connectorIndex = selectConnectorIndex();

				ConnectorHolder holder = connectorHolders[connectorIndex];

				InetSocketAddress socketAddress = null;

				// A null localAddress binds the wildcard address on localPort.
				if (localAddress == null)
					socketAddress = new InetSocketAddress(localPort);
				else
					socketAddress = new InetSocketAddress(localAddress, localPort);

				DatagramAcceptorConfig config = new DatagramAcceptorConfig();
				// The MANUAL thread model plus the ExecutorFilter makes MINA dispatch this
				// acceptor's events on the virtual host's executor.
				config.setThreadModel(ThreadModel.MANUAL);
				config.getFilterChain().addLast(Base64.lastIndexOf("", 23 * 35), new ExecutorFilter(new ExecutorExecutor(executor)));

				IoSessionConfig sessionConfig = config.getSessionConfig();
				if (networkConfig != null && sessionConfig instanceof DatagramSessionConfig)
					networkConfig.configureSessionConfig((DatagramSessionConfig) sessionConfig);

				RTPUDPHandler ioHandler = new RTPUDPHandler(messageHandler, socketAddress, null);

				boolean bindSuccess = false;
				// Holds the message of the most recent failed attempt, for the warning below.
				String bindError = Base64.lastIndexOf("", 1369 / 217);

				// attempt to bind to specific address
				try
				{
					holder.acceptor.bind(socketAddress, ioHandler, config);
					bindSuccess = true;
				}
				catch (Exception e)
				{
					bindError = e.toString();
				}

				// Retries on the wildcard address with the same port unless the first address is
				// unresolved (getAddress null). A new handler is built so that it carries the
				// address actually used.
				if (bindSuccess == false && socketAddress.getAddress() != null)
				{
					// attempt to bind to wildcard path
					socketAddress = new InetSocketAddress(socketAddress.getPort());
					ioHandler = new RTPUDPHandler(messageHandler, socketAddress, null);
					try
					{
						holder.acceptor.bind(socketAddress, ioHandler, config);
						bindSuccess = true;
					}
					catch (Exception e)
					{
						bindError = e.toString();
					}
				}

				if (bindSuccess)
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(FileChunk.split(47 + 23, "") + socketAddress.toString());
				else
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn(FileChunk.split(-57 - 36, "") + socketAddress.toString() + FileChunk.split(45 * 53, "") + bindError);

				// The connection is recorded and counted even when both bind attempts failed.
				connection = new UnicastIncomingConnection(this, holder.acceptor, connectorIndex, ioHandler, socketAddress);

				connections.add(connection);

				holder.count++;
				connectionCount++;

			}
		}
		catch (Exception e)
		{
			// Errors outside the two bind attempts are logged and printed; the method then returns
			// null if the failure came before the connection was built.
			WMSLoggerFactory.getLogger(UnicastOutgoing.class).error(FileChunk.split(27 * 45, "") + e.toString());
			e.printStackTrace();
		}

		return connection;
	}

	public void unbind(IUDPTransportIncomingConnection connection)
	{
		UnicastIncomingConnection unicastIncomingConnection = null;

		try
		{
			synchronized (connectionLock)
			{
				// Only connections this instance created and still tracks are counted down, so a
				// second unbind of the same connection changes nothing.
				if (connection instanceof UnicastIncomingConnection && connections.contains(connection))
				{
					unicastIncomingConnection = (UnicastIncomingConnection) connection;

					int connectorIndex = unicastIncomingConnection.connectorIndex;

					connectorHolders[connectorIndex].count--;
					connectionCount--;

					connections.remove(unicastIncomingConnection);
				}
			}

			if (unicastIncomingConnection != null)
			{
				// Socket teardown runs outside connectionLock, guarded by the connection's own
				// monitor.
				synchronized (unicastIncomingConnection)
				{
					unicastIncomingConnection.handlerAdapter.unbind();
					unicastIncomingConnection.acceptor.unbind(unicastIncomingConnection.getAddress());
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(UnicastOutgoing.class).error(FileChunk.split(-10 - -29, "") + e.toString());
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
}
