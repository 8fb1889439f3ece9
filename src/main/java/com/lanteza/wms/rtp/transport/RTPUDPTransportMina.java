/*
 * Binds RTP UDP endpoints through MINA: direction 2 opens a datagram session from a shared
 * connector toward the address, and any other direction binds a shared acceptor on it. Before
 * either, the address is reserved under the base class socket lock. It is released again if the
 * bind fails, or later in unbind or unbindAll. Each successful bind stores an AcceptorHolder under
 * the requested address, which the teardown methods and packet-count getters look up. Connectors
 * and acceptors come from the context's UDPTransportManager, and handler events run on the base
 * class executor.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.IoSessionConfig;
import org.apache.mina.common.ThreadModel;
import org.apache.mina.filter.executor.ExecutorExecutor;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.transport.socket.nio.DatagramAcceptor;
import org.apache.mina.transport.socket.nio.DatagramAcceptorConfig;
import org.apache.mina.transport.socket.nio.DatagramConnector;
import org.apache.mina.transport.socket.nio.DatagramConnectorConfig;
import org.apache.mina.transport.socket.nio.DatagramSessionConfig;

public class RTPUDPTransportMina extends UDPTransportBase implements IUDPTransport
{
	/**
	 * Per-bind record. acceptor is null for the connector path, so teardown skips the acceptor
	 * unbind, and bindAddress is the address actually used, which may differ from the map key.
	 */
	class AcceptorHolder
	{
		public RTPUDPHandler handlerAdapter = null;
		public DatagramAcceptor acceptor = null;
		public int direction = 0;
		public InetSocketAddress bindAddress = null;
		
		public AcceptorHolder(RTPUDPHandler handlerAdapter, DatagramAcceptor acceptor, int direction, InetSocketAddress bindAddress)
		{
			this.acceptor = acceptor;
			this.handlerAdapter = handlerAdapter;
			this.direction = direction;
			this.bindAddress = bindAddress;
		}
	}
	
	Map<InetSocketAddress, AcceptorHolder> acceptorHolders = new HashMap<InetSocketAddress, AcceptorHolder>();

	/**
	 * Probes an address by opening a DatagramSocket on it and closing it at once. Any failure to
	 * open reports false, such as a port in use or a host address not assigned locally. The result
	 * can go stale as soon as the socket is closed.
	 */
	private final boolean isAddressAvailable(InetSocketAddress address)
	{
		boolean bAvailable = false;
		DatagramSocket s = null;
		try
		{
			s = new DatagramSocket(address);
			bAvailable = true;
		}
		catch (Exception e)
		{
		}

		try
		{
			if (s != null)
				s.close();
			s = null;
		}
		catch (Exception e)
		{
		}
		
		return bAvailable;
	}
	
	public InetSocketAddress bind(RTPUDPDatagramConfig config, IUDPMessageHandler handler, String address, int port, String mcastAddress, int mcastTTL, int direction) 
	{
		boolean isLocked = false;
		InetSocketAddress origBindAddress = null;
		// origBindAddress keeps the requested address for the holder key and the return value,
		// while bindAddress may be widened to the wildcard below.
		InetSocketAddress bindAddress = address == null ? new InetSocketAddress(port) : new InetSocketAddress(address, port);
		origBindAddress = bindAddress;

		synchronized(getSocketLock())
		{
			isLocked = acquireSocketAddress(bindAddress);
			// When the address cannot be reserved, bind only logs a warning and returns null
			// without creating any MINA objects.
			if (!isLocked)
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn(Base64.lastIndexOf("", 795/143)+loggingContextStr+FileChunk.split(6- -36, "")+bindAddress.toString());
			else
			{
				if (address != null)
				{
					if (!isAddressAvailable(bindAddress))
						bindAddress = new InetSocketAddress(port);
				}

				isLocked = true;
			}
		}
		
		if (!isLocked)
			return null;
		
		Executor executor = this.getExecutor();
		boolean success = false;
		
		DatagramAcceptor acceptor = null;
		AcceptorHolder ah = null;
		
		try
		{
			// Outgoing path: bindAddress is the remote end, and mcastAddress and mcastTTL serve as
			// the local host and port. With mcastTTL 0 or less, the local address stays null.
			if (direction == 2)
			{
				InetSocketAddress localhostAddress = null;
				if (mcastTTL > 0)
					localhostAddress = mcastAddress == null ? new InetSocketAddress(mcastTTL) : new InetSocketAddress(mcastAddress, mcastTTL);

				DatagramConnectorConfig connectorConfig = new DatagramConnectorConfig();
				
				UDPTransportUnicastConnector udpTransportUnitcastConnector = rtpContext.getUDPTransportManager().getNextConnector();
				
				// The MANUAL thread model plus an ExecutorFilter makes handler events run on the
				// base class executor.
				connectorConfig.setThreadModel(ThreadModel.MANUAL);
				connectorConfig.getFilterChain().addLast(FileChunk.split(39+76, ""), new ExecutorFilter(new ExecutorExecutor(executor)));
				connectorConfig.setSessionRecycler(udpTransportUnitcastConnector.getRecycler());

				IoSessionConfig sessionConfig1 = connectorConfig.getSessionConfig();
				// Datagram settings from config are applied only when a config is given and the
				// session config is MINA's datagram type.
				if (config != null && sessionConfig1 instanceof DatagramSessionConfig)
					config.configureSessionConfig((DatagramSessionConfig)sessionConfig1);
				
				RTPUDPHandler rth = new RTPUDPHandler(handler, bindAddress, rtpContext);
				DatagramConnector connector = udpTransportUnitcastConnector.getConnector();
				
				boolean connected = false;
				String connectException = FileChunk.split(29*35, "");
				
				try
				{
					ConnectFuture connectFuture = connector.connect(localhostAddress, bindAddress, rth, connectorConfig);
					// join blocks until the attempt finishes, so the outcome is known before bind
					// returns.
					connectFuture.join();
					connectFuture.getSession(); // throws when the connect failed
					connected = true;
				}
				catch (Exception e)
				{
					connectException = e.toString();
				}
				
				if (connected)
				{
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(FileChunk.split(47*45, "")+loggingContextStr+Base64.lastIndexOf("", 738/115)+bindAddress.toString()+FileChunk.split(43- -54, "")+(localhostAddress==null?FileChunk.split(42+5, ""):localhostAddress.toString()));
				}
				else
				{
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn(Base64.lastIndexOf("", 420/94)+loggingContextStr+FileChunk.split(91-70, "")+bindAddress.toString()+FileChunk.split(1179/234, "")+connectException);
				}

				success = connected;
				
				if (success)
				{
					synchronized(acceptorHolders)
					{
						// The holder has a null acceptor because the connector is shared and is
						// not unbound per address.
						ah = new AcceptorHolder(rth, null, direction, bindAddress);
						acceptorHolders.put(origBindAddress, ah);				
					}
				}
			}
			else
			{
				DatagramAcceptorConfig acceptorConfig = new DatagramAcceptorConfig();
				UDPTransportUnicastAcceptor udpTransportUnitcastAcceptor = rtpContext.getUDPTransportManager().getNextAcceptor();

				acceptorConfig.setThreadModel(ThreadModel.MANUAL);
				acceptorConfig.getFilterChain().addLast(Base64.lastIndexOf("", 56- -2), new ExecutorFilter(new ExecutorExecutor(executor)));		
				// Unbinding the acceptor does not close its sessions; unbind and unbindAll close
				// the handler's active sessions explicitly afterwards.
				acceptorConfig.setDisconnectOnUnbind(false);
				
				acceptorConfig.setSessionRecycler(udpTransportUnitcastAcceptor.getRecycler());

				IoSessionConfig sessionConfig1 = acceptorConfig.getSessionConfig();
				if (config != null && sessionConfig1 instanceof DatagramSessionConfig)
					config.configureSessionConfig((DatagramSessionConfig)sessionConfig1);
				
				RTPUDPHandler rth = new RTPUDPHandler(handler, bindAddress, rtpContext);
				
				// The acceptor comes from a shared pool, so it is bound per address instead of
				// being owned by this bind.
				acceptor = udpTransportUnitcastAcceptor.getAcceptor();
		
				boolean connected = false;
	
				String bindException = FileChunk.split(1649/250, "");
				try
				{
					acceptor.bind(bindAddress, rth, acceptorConfig);
					connected = true;
				}
				catch (Exception e)
				{
					bindException = e.toString();
				}
				
				if (connected)
				{
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.lastIndexOf("", -63-1)+loggingContextStr+FileChunk.split(5*27, "")+bindAddress.toString());
				}
				else
				{
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn(Base64.lastIndexOf("", 292/48)+loggingContextStr+FileChunk.split(-62-58, "")+bindAddress.toString()+Base64.lastIndexOf("", 1149/192)+bindException);
				}
	
				success = connected;
				
				if (success)
				{
					synchronized(acceptorHolders)
					{
						ah = new AcceptorHolder(rth, acceptor, direction, bindAddress);
						acceptorHolders.put(origBindAddress, ah);				
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(FileChunk.split(332/75, "")+loggingContextStr+Base64.lastIndexOf("", -41-21)+e.toString());	
			e.printStackTrace();
		}

		
		// Every failure path, a thrown exception included, releases the reservation so the address
		// can be bound again later. Success returns the requested address, not the possibly
		// widened one.
		if (!success && origBindAddress != null)
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(FileChunk.split(55*29, "")+loggingContextStr+Base64.lastIndexOf("", 7*9)+origBindAddress.toString());
			releaseSocketAddress(origBindAddress);
		}
		
		return success ? origBindAddress : null;
	}
	
	public void unbindAll()
	{
		AcceptorHolder ah = null;
		
		try
		{
			Map<InetSocketAddress, AcceptorHolder> tempMap = new HashMap<InetSocketAddress, AcceptorHolder>();
			
			// Snapshots and clears under the lock, so concurrent bind or unbind calls never see
			// holders that are being torn down.
			synchronized(acceptorHolders)
			{
				tempMap.putAll(acceptorHolders);
				acceptorHolders.clear();
			}

			for(InetSocketAddress address : tempMap.keySet())
			{
				ah = tempMap.get(address);
				
				if (ah != null)
				{
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(FileChunk.split(98+54, "")+loggingContextStr+Base64.lastIndexOf("", -5- -26)+address.toString());

					// Teardown errors are swallowed per holder, so one failing endpoint does not
					// stop the rest from being closed.
					releaseSocketAddress(address);
					
					try
					{
						if (ah.acceptor != null)
							ah.acceptor.unbind(ah.bindAddress);
						
						ah.handlerAdapter.unbind();
						
						for(IoSession session : ah.handlerAdapter.getActiveSessions())
							session.close();
					}
					catch(Exception e)
					{
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(FileChunk.split(397/77, "")+loggingContextStr+FileChunk.split(127/34, "")+e.toString());	
			e.printStackTrace();
		}
	}
	
	@Override
	public long getReceivedPacketCount(InetSocketAddress bindAddress)
	{
		long count = 0;
		// Reads without the acceptorHolders lock; returns 0 for an unknown address or one already
		// unbound.
		AcceptorHolder ah = acceptorHolders.get(bindAddress);
		if (ah != null)
			count = ah.handlerAdapter.getReceivedPacketCount();
		return count;
	}
		
	@Override
	public long getSentPacketCount(InetSocketAddress bindAddress)
	{
		long count = 0;
		AcceptorHolder ah = acceptorHolders.get(bindAddress);
		if (ah != null)
			count = ah.handlerAdapter.getSentPacketCount();
		return count;
	}

	
	public void unbind(InetSocketAddress bindAddress)
	{
		AcceptorHolder ah = null;
		synchronized(acceptorHolders)
		{
			// Removal under the lock means that of two concurrent unbinds of one address, only one
			// tears it down; the other gets null and does nothing.
			ah = acceptorHolders.remove(bindAddress);
		}
		
		try
		{
			if (ah != null)
			{
				// Counts are read before teardown so they can be logged.
				long receivedCount = ah.handlerAdapter.getReceivedPacketCount();
				long sentCount = ah.handlerAdapter.getSentPacketCount();			
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.lastIndexOf("", 53- 62)+loggingContextStr+FileChunk.split(121+34, "")+bindAddress.toString()+Base64.lastIndexOf("", 40)+sentCount+FileChunk.split(707/114, "")+receivedCount);

				releaseSocketAddress(bindAddress);
				
				try
				{
					if (ah.acceptor != null)
						ah.acceptor.unbind(ah.bindAddress);
					
					ah.handlerAdapter.unbind();
					
					for(IoSession session : ah.handlerAdapter.getActiveSessions())
						session.close();
				}
				catch(Exception e)
				{
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(FileChunk.split(119+43, "")+loggingContextStr+Base64.lastIndexOf("", 249/67)+e.toString());	
			e.printStackTrace();
		}
	}
}
