/*
 * Multiplexes several shared UDP transports onto one underlying socket per local address. bind
 * finds or creates a SharedPort for the address under portsLock, binds a new multicast or unicast
 * transport with the SharedPort as its message handler, and then registers the caller's handler.
 * unbind removes that handler, and once none remain it drops the SharedPort and unbinds its
 * socket. Each datagram reaching SharedPort.handleMessage is handed to every registered handler
 * through that handler's own UDPRunner. init must run before isPortAutoAssigned, because
 * portManager starts null.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.IUDPTransport;
import com.lanteza.wms.rtp.transport.IUDPTransportSession;
import com.lanteza.wms.rtp.transport.RTPMulticastTransport;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMina;
import com.lanteza.wms.rtp.transport.UDPRunner;
import com.lanteza.wms.rtp.transport.UDPTransportShared;
import com.lanteza.wms.server.IServer;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicReference;

public class UDPPortSharingManager
{
	private UDPPortManager portManager = null;
	/**
	 * Keyed by local address, with at most one SharedPort per address; every read and write
	 * happens under portsLock.
	 */
	private Map<InetSocketAddress, SharedPort> sharedPorts = new HashMap<InetSocketAddress, SharedPort>();
	private Object portsLock = new Object();

	public UDPPortSharingManager()
	{
		super();
	}

	public void init(IServer server)
	{
		portManager = server.getUDPPortManager();
	}

	public void shutdown()
	{
	}

	public boolean isPortAutoAssigned(int port)
	{
		return portManager.isPortAutoAssigned(port);
	}

	/**
	 * Each call builds a new UDPTransportShared that is initialised with this manager.
	 */
	public IUDPTransport getTransport(boolean isClient)
	{
		UDPTransportShared transport = new UDPTransportShared();
		transport.init(this, isClient);
		return transport;
	}

	/**
	 * Locks are taken in a fixed order: portsLock first, then the SharedPort's handlersLock inside
	 * addHandler. sessionOpened and the info log run after portsLock is released.
	 */
	public void bind(UDPTransportShared transport, InetSocketAddress address, IUDPMessageHandler msgHandler, Executor executor, RTPUDPDatagramConfig datagramConfig)
	{
		SharedPort sharedPort = null;

		// open the underlying port if needed and add the transport specific message handler
		synchronized (portsLock)
		{
			sharedPort = sharedPorts.get(address);
			// we haven't opened the underlying port yet
			if (sharedPort == null)
			{
				// create the sharedPort
				sharedPort = new SharedPort();
				// The first transport to bind an address decides whether the socket is multicast;
				// later transports on that address reuse the existing socket whatever kind they
				// are.
				try
				{
					// create and bind the underlying transport
					if (transport.isMulticast())
						sharedPort.transport = new RTPMulticastTransport();
					else
						sharedPort.transport = new RTPUDPTransportMina();

					// Context is copied only from the transport that creates the port. Passing
					// sharedPort to bind routes every datagram from the socket into
					// SharedPort.handleMessage.
					sharedPort.transport.copyContext(transport);

					// bind the underlying port
					sharedPort.transport.bind(datagramConfig, sharedPort, address.getHostName(), address.getPort(), null, -1, 1);
				}
				catch (Exception e)
				{
					// Logs the transport's logging context, the address and the exception, then
					// carries on.
					WMSLoggerFactory.getLogger(UDPPortSharingManager.class).error(FileChunk.split(25 * 29, "") + transport.getLoggingContextStr() + "" + (sharedPort != null) + Base64.lastIndexOf("", 12 + 34) + address.toString()
							+ Base64.lastIndexOf("", 5 * 49) + e.toString());
				}
				// The SharedPort is stored even when binding threw, so later binds to this address
				// reuse it rather than retrying.
				sharedPorts.put(address, sharedPort);
			}

			// add the transport specific message handler
			sharedPort.addHandler(transport, msgHandler, executor);
		}

		// open the transport
		msgHandler.sessionOpened(sharedPort);

		WMSLoggerFactory.getLogger(UDPPortSharingManager.class).info(FileChunk.split(21 * 5, "") + transport.getLoggingContextStr() + "" + (sharedPort != null) + Base64.lastIndexOf("", 470 / 99) + address.toString());
	}

	/**
	 * The handler is removed, and the port possibly closed, under portsLock. sessionClosed is
	 * called outside the lock and only when this transport really had a handler, so a repeated
	 * unbind or an unknown address only logs.
	 */
	public void unbind(UDPTransportShared transport, InetSocketAddress address)
	{
		SharedPort sharedPort = null;
		SharedHandler handlerHolder = null;

		// remove the transport specific message handler and close the underlying port
		synchronized (portsLock)
		{
			sharedPort = sharedPorts.get(address);
			if (sharedPort != null)
			{
				// remove the transport specific message handler
				handlerHolder = sharedPort.removeHandler(transport);

				// close the underlying port if its empty now
				if (sharedPort.isEmpty())
				{
					// The entry is removed before unbinding, so the next bind to this address
					// creates a fresh SharedPort even if this unbind throws.
					sharedPorts.remove(address);
					try
					{
						// close the underlying port
						sharedPort.transport.unbind(address);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(UDPPortSharingManager.class).error(Base64.lastIndexOf("", 33 + 30) + transport.getLoggingContextStr() + "" + (sharedPort != null) + Base64.lastIndexOf("", -27 - -46) + address.toString()
								+ FileChunk.split(54 - 40, "") + e.toString());
					}
				}
			}
		}

		// close the transport
		if (handlerHolder != null)
		{
			// The handler receives the same SharedPort it was given in sessionOpened during bind.
			handlerHolder.messageHandler.sessionClosed(sharedPort);
		}

		WMSLoggerFactory.getLogger(UDPPortSharingManager.class).info(FileChunk.split(42 - -61, "") + transport.getLoggingContextStr() + "" + (sharedPort != null) + FileChunk.split(-5 - 7, "") + address.toString());
	}

	/**
	 * Serves as the message handler for the underlying socket and as the session object given to
	 * each transport's handler. Changes to the handler map happen under handlersLock and republish
	 * an array snapshot, so handleMessage reads handlers without locking.
	 */
	class SharedPort implements IUDPMessageHandler, IUDPTransportSession
	{
		// general
		private IUDPTransport transport = null;

		// data
		private Map<UDPTransportShared, SharedHandler> handlersByTransport = new HashMap<UDPTransportShared, SharedHandler>();
		/**
		 * Starts as an empty array, so a message arriving before any addHandler is delivered to no
		 * one.
		 */
		private AtomicReference<SharedHandler[]> handlerSnapshot = new AtomicReference<SharedHandler[]>(new SharedHandler[]
		{});
		private Object handlersLock = new Object();

		public void handleMessage(SocketAddress remoteAddress, Object message)
		{
			// let each transport that uses this shared port handle this same message
			SharedHandler[] hh = handlerSnapshot.get();
			if (hh != null)
			{
				for (int i = 0; i < hh.length; i++)
				{
					// Each handler's runner is set to the executor passed at bind time, and every
					// handler receives the same message object.
					hh[i].runner.handleMessage(remoteAddress, hh[i].messageHandler, message);
				}
			}
		}

		private final void refreshHandlerSnapshot()
		{
			// Callers hold handlersLock. A reader still holding the previous array may deliver one
			// more message to a handler that was just removed.
			SharedHandler[] snapshot = handlersByTransport.values().toArray(new SharedHandler[0]);
			handlerSnapshot.set(snapshot);
		}

		public void addHandler(UDPTransportShared transport, IUDPMessageHandler messageHandler, Executor executor)
		{
			synchronized (handlersLock)
			{
				// put replaces any existing entry for the same transport, so binding one transport
				// twice leaves a single handler.
				handlersByTransport.put(transport, new SharedHandler(transport, messageHandler, executor));
				refreshHandlerSnapshot();
			}
		}

		public boolean isEmpty()
		{
			synchronized (handlersLock)
			{
				return handlersByTransport.isEmpty();
			}
		}

		// returns the removed handler
		public SharedHandler removeHandler(UDPTransportShared transport)
		{
			SharedHandler removedHandler = null;
			synchronized (handlersLock)
			{
				// This is null when the transport was not registered; the snapshot is refreshed
				// either way.
				removedHandler = handlersByTransport.remove(transport);
				refreshHandlerSnapshot();
			}
			return removedHandler;
		}

		public void write(byte[] reply, int offset, int size, SocketAddress remoteAddress)
		{
		}

		public void sessionOpened(IUDPTransportSession session)
		{
		}

		public void sessionClosed(IUDPTransportSession session)
		{
		}
	}

	/**
	 * Pairs a transport with its message handler and a UDPRunner that uses the executor supplied
	 * when the handler was added.
	 */
	class SharedHandler
	{
		UDPTransportShared transport = null;
		IUDPMessageHandler messageHandler = null;
		UDPRunner runner = new UDPRunner();

		public SharedHandler(UDPTransportShared transport, IUDPMessageHandler messageHandler, Executor executor)
		{
			super();

			this.transport = transport;
			this.messageHandler = messageHandler;

			runner.setExecutor(executor);
		}
	}
}
