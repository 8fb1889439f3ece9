/*
 * Shared base for UDP transports that holds the RTP context, the logging string, the time-to-live
 * and the multicast interface, plus a server-wide registry of bound socket addresses. copyContext
 * lets a new transport take these settings from an existing one. getExecutor returns the vhost's
 * handler pool executor, or null when no context or vhost is set.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.rtp.model.RTPContext;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executor;

public abstract class UDPTransportBase
{
	// addresses bound by any transport of this server
	private static Set<InetSocketAddress> lockedAddresses = new HashSet<InetSocketAddress>();

	protected RTPContext rtpContext = null;
	protected String loggingContextStr = "";
	/**
	 * The default time-to-live is 63 until setTimeToLive or copyContext changes it.
	 */
	protected int timeToLive = 63;
	protected InetAddress multicastInterfaceAddress = null;

	/**
	 * Both counters return 0 here, because the base keeps no packet counts.
	 */
	public long getReceivedPacketCount(InetSocketAddress bindAddress)
	{
		return 0;
	}

	public long getSentPacketCount(InetSocketAddress bindAddress)
	{
		return 0;
	}

	public void copyContext(IUDPTransport transport)
	{
		this.rtpContext = transport.getRTPContext();
		this.loggingContextStr = transport.getLoggingContextStr();
		this.timeToLive = transport.getTimeToLive();
		this.multicastInterfaceAddress = transport.getMulticastInterfaceAddress();
	}

	public Executor getExecutor()
	{
		if (rtpContext == null || rtpContext.getVHost() == null)
			return null;
		return rtpContext.getVHost().getHandlerThreadPool().getExecutor();
	}

	/**
	 * Returns the same set that acquire and release lock on, so a subclass synchronizing on it is
	 * serialized with those calls.
	 */
	protected Object getSocketLock()
	{
		return lockedAddresses;
	}

	// false when the address is bound already
	protected boolean acquireSocketAddress(InetSocketAddress address)
	{
		synchronized(lockedAddresses)
		{
			return lockedAddresses.add(address);
		}
	}

	protected void releaseSocketAddress(InetSocketAddress address)
	{
		synchronized(lockedAddresses)
		{
			// Removing an address that was never held does nothing.
			lockedAddresses.remove(address);
		}
	}

	public RTPContext getRTPContext()
	{
		return rtpContext;
	}

	public void setRTPContext(RTPContext rtpContext)
	{
		this.rtpContext = rtpContext;
	}

	public int getTimeToLive()
	{
		return timeToLive;
	}

	public void setTimeToLive(int timeToLive)
	{
		this.timeToLive = timeToLive;
	}

	public InetAddress getMulticastInterfaceAddress()
	{
		return multicastInterfaceAddress;
	}

	public void setMulticastInterfaceAddress(InetAddress multicastInterfaceAddress)
	{
		this.multicastInterfaceAddress = multicastInterfaceAddress;
	}

	public String getLoggingContextStr()
	{
		return loggingContextStr;
	}

	public void setLoggingContextStr(String loggingContextStr)
	{
		this.loggingContextStr = loggingContextStr;
	}
}
