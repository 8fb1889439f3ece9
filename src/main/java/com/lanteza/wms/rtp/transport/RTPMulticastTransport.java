/*
 * Starts one RTPMulticastListener thread per bind call, on either the media-server address or the
 * local address depending on type, and keeps each listener in a map keyed by the address that bind
 * returns. Unbinding and the packet counters look listeners up by that same address, so callers
 * must keep the value bind returns. Failures in bind, unbind and unbindAll are logged and
 * swallowed, never thrown to the caller.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

public class RTPMulticastTransport extends UDPTransportBase implements IUDPTransport
{
	/**
	 * Keyed by the exact socket address returned from bind. Binding an equal address again
	 * replaces the entry, so unbind and the counters then reach only the newest listener for that
	 * address.
	 */
	private Map<InetSocketAddress, MulticastListener> listeners = new HashMap<InetSocketAddress, MulticastListener>();
	
	
	public InetSocketAddress bind(RTPUDPDatagramConfig config, IUDPMessageHandler messageHandler, String msHost, int msPort, String localHost, int localnPort, int type)
	{
		InetSocketAddress bindAddress = null;
		try
		{
			String bindHost = null;
			int bindPort = 0;
			if (type == 1)
			{
				bindHost = msHost;
				bindPort = msPort;
				if (msHost == null)
					bindAddress = new InetSocketAddress(msPort);
				else
					bindAddress = new InetSocketAddress(msHost, msPort);
			}
			else
			{
				bindHost = localHost;
				bindPort = localnPort;
				if (localHost == null)
					bindAddress = new InetSocketAddress(localnPort);
				else
					bindAddress = new InetSocketAddress(localHost, localnPort);
			}
			
			
			RTPMulticastListener listener = new RTPMulticastListener();
			Executor executor = getExecutor();
			listener.setLoggingContextStr(this.loggingContextStr);
			// The listener is bound before it is stored or started. If bind throws, nothing is
			// registered, yet the computed address is still returned.
			listener.bind(config, executor, messageHandler, bindHost, bindPort, type);

			listeners.put(bindAddress, new MulticastListener(bindAddress, listener));
			listener.setTimeToLive(this.timeToLive);
			listener.setInterfaceAddress(this.multicastInterfaceAddress);
			// Daemon status and priority must be set before start(), because Thread rejects
			// setDaemon on a thread that is already running.
			listener.setDaemon(true);
			listener.setPriority(Thread.MAX_PRIORITY);
			listener.start();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastTransport.class).error(Base64.lastIndexOf("", 9 * 45) + e.toString());
			e.printStackTrace();
		}
		return bindAddress;
		
	}
	
	public void unbindAll()
	{
		try
		{
			for (InetSocketAddress address: this.listeners.keySet())
			{
				MulticastListener listener = this.listeners.get(address);
				if (listener != null)
					listener.listener.unbind();
			}
			// The map is cleared only after every listener has been unbound. If one unbind throws,
			// the loop stops and every entry stays in the map.
			this.listeners.clear();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastTransport.class).error(FileChunk.split(19 * 45, "") + e.toString());
			e.printStackTrace();
		}
	}
	
	public void unbind(InetSocketAddress ms)
	{
		try
		{
			// Removing the entry first means it is gone even when the following unbind throws.
			MulticastListener listener = this.listeners.remove(ms);
			if (listener != null)
			{
				listener.listener.unbind();
			}
			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastTransport.class).error(FileChunk.split(121 / 40, "") + e.toString());
			e.printStackTrace();
		}
	}

	@Override
	public long getReceivedPacketCount(InetSocketAddress ms)
	{
		// An address that was never bound, or was already unbound, reports zero rather than
		// failing.
		long ret = 0;
		MulticastListener listener = this.listeners.get(ms);
		if (listener != null)
			ret = listener.listener.getReceivedPacketCount();
		return ret;
	}

	@Override
	public long getSentPacketCount(InetSocketAddress ms)
	{
		long ret = 0;
		MulticastListener listener = this.listeners.get(ms);
		if (listener != null)
			ret = listener.listener.getSentPacketCount();
		return ret;
	}
	
	class MulticastListener
	{
		public InetSocketAddress socketAddress = null;
		public RTPMulticastListener listener = null;
		
		public MulticastListener(InetSocketAddress socketAddress, RTPMulticastListener listener)
		{
			this.socketAddress = socketAddress;
			this.listener = listener;
		}
	}

}
