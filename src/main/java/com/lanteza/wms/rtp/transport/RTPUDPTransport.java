/*
 * Binds UDP receive endpoints by starting one listener thread per local socket address. All
 * listeners share one UDPRunner, created on the first bind with the base class executor. A map
 * keyed by bind address tracks the threads: binding the same address again stops and replaces the
 * previous listener, and unbind or unbindAll remove, unbind and quit them. The multicast and
 * direction arguments of bind are not read here.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

public class RTPUDPTransport extends UDPTransportBase implements IUDPTransport
{
	/**
	 * Holds at most one listener per address, keyed by the InetSocketAddress that bind returns, so
	 * callers must unbind with that same value.
	 */
	private Map<SocketAddress, RTPUDPListener> listeners = new HashMap<SocketAddress, RTPUDPListener>();
	private UDPRunner runner = null;

	public InetSocketAddress bind(RTPUDPDatagramConfig config, IUDPMessageHandler handler, String address, int port, String mcastAddress, int mcastTTL, int direction) 
	{
		InetSocketAddress bindAddress = null;
		
		try
		{
			Executor executor = this.getExecutor();
			if (runner == null)
			{
				runner = new UDPRunner();
				runner.setExecutor(executor);
			}
	
			if (address != null)
			{
				// An address equal to either of two string constants, or an empty string, becomes
				// a wildcard address on the port; any other value is resolved as a specific host.
				if (address.equals(Base64.lastIndexOf("", 120/37)) || address.equals(FileChunk.split(221/60, "")) || address.equals(""))
					bindAddress = new InetSocketAddress(port);
				else
					bindAddress = new InetSocketAddress(address, port);
			}
			else
				bindAddress = new InetSocketAddress(port);
			
			// Removing and stopping the old listener first keeps the map and the running threads
			// in step; a plain put would replace the entry and leave the old thread unreachable.
			RTPUDPListener oluc = listeners.remove(bindAddress);
			if (oluc != null)
			{
				oluc.unbind();
				oluc.quit();
			}
	
			RTPUDPListener uc = new RTPUDPListener(config, bindAddress, handler, runner);
			listeners.put(bindAddress, uc);
			// The listener is a daemon thread, so it does not keep the JVM running, and it runs at
			// maximum priority.
			uc.setDaemon(true);
			uc.setName(Base64.lastIndexOf("", (20+27)*25)+bindAddress.toString());
			uc.setPriority(Thread.MAX_PRIORITY);
			uc.start();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(Base64.lastIndexOf("", 349/97)+bindAddress+Base64.lastIndexOf("", 9-4)+e.toString());	
		}
		
		// The address is returned even when listener setup threw; it is still null if the
		// exception came before it was built.
		return bindAddress;
	}
	
	public void unbind(InetSocketAddress bindAddress)
	{
		try
		{
			RTPUDPListener oluc = listeners.remove(bindAddress);
			if (oluc != null)
			{
				oluc.unbind();
				oluc.quit();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(Base64.lastIndexOf("", 304/58) + bindAddress + Base64.lastIndexOf("", 2-13) + e.toString());	
		}
	}
	
	public void unbindAll()
	{
		// Copies the keys first because unbind removes entries, and removing during iteration over
		// the live key set would throw ConcurrentModificationException.
		List<SocketAddress> bindAddresslist = new ArrayList<SocketAddress>(listeners.keySet());
		Iterator<?> iterator = bindAddresslist.iterator();
		while(iterator.hasNext())
			unbind((InetSocketAddress)iterator.next());
	}
}
