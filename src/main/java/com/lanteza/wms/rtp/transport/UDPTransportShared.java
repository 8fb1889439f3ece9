/*
 * Routes each bind either to a UDPPortSharingManager or to one lazily created inner transport, and
 * records the choice per address so unbind goes to the same place. The inner transport is
 * multicast or MINA unicast according to the multicast flag. Only direction 1 on a port the
 * sharing manager does not report as auto-assigned is shared. A lock guards the holder map and the
 * inner transport reference. The bind and unbind calls into either target happen outside that
 * lock.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.transport.udp.UDPPortSharingManager;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

public class UDPTransportShared extends UDPTransportBase implements IUDPTransport
{
	private boolean multicast = false;
	private UDPPortSharingManager portSharingManager = null;
	private IUDPTransport transport = null;
	/**
	 * Keyed by requested address; binding the same address twice overwrites the earlier holder.
	 */
	private Map<InetSocketAddress, AddressHolder> addressHolders = new HashMap<InetSocketAddress, AddressHolder>();
	private Object lock = new Object();
	
	class AddressHolder
	{
		InetSocketAddress address;
		boolean shared = false;

		AddressHolder(InetSocketAddress address, boolean shared)
		{
			this.address = address;
			this.shared = shared;
		}
	}

	public void init(UDPPortSharingManager portSharingManager, boolean multicast)
	{
		this.portSharingManager = portSharingManager;
		this.multicast = multicast;
	}
	
	/**
	 * Create-and-read under the lock gives every caller the same instance. The multicast flag is
	 * read only at creation, and the new transport copies this object's context.
	 */
	private final IUDPTransport getOrCreateTransport()
	{
		IUDPTransport t = null;
		synchronized(lock)
		{
			if (transport == null)
			{
				if (multicast)
					transport = new RTPMulticastTransport();
				else
					transport = new RTPUDPTransportMina();
				
				transport.copyContext(this);
			}
			t = transport;
		}
		return t;
	}

	public InetSocketAddress bind(RTPUDPDatagramConfig config, IUDPMessageHandler handler, String address, int port, String mcastAddress, int mcastTTL, int direction)
	{
		InetSocketAddress bindAddress = address == null ? new InetSocketAddress(port) : new InetSocketAddress(address, port);
		
		// For example, direction 1 on port 5000 that is not auto-assigned is shared. Direction 2,
		// or an auto-assigned port, goes to the inner transport.
		boolean doSharing = direction == 1 && !portSharingManager.isPortAutoAssigned(port);
		WMSLoggerFactory.getLogger(UDPTransportShared.class).debug(FileChunk.split(-27-4, "")+getLoggingContextStr()+FileChunk.split(-43-18, "")+port+FileChunk.split(14- -10, "")+(direction == 1)+Base64.lastIndexOf("", 179/59)+portSharingManager.isPortAutoAssigned(port)+FileChunk.split(1195/179, "")+doSharing);
		IUDPTransport createdTransport = null;
		synchronized(lock)
		{
			if (!doSharing)
			{
				createdTransport = getOrCreateTransport();
			}
			
			// The holder is recorded before binding and is removed again if the inner transport's
			// bind returns null.
			AddressHolder ah = new AddressHolder(bindAddress, doSharing);
			addressHolders.put(bindAddress, ah);
		}
		
		Executor executor = this.getExecutor();
		if (createdTransport != null)
		{
			if (createdTransport.bind(config, handler, address, port, mcastAddress, mcastTTL, direction) == null)
			{
				synchronized(lock)
				{
					addressHolders.remove(bindAddress);
				}
				return null;
			}
		}
		else
		{
			// The sharing manager's bind has no result to check, so bindAddress is returned on
			// this path.
			portSharingManager.bind(this, bindAddress, handler, executor, config);
		}

		return bindAddress;
	}
	
	/**
	 * A null holder is ignored; transport is only used for non-shared holders, so it may be null
	 * for shared ones.
	 */
	protected void unbind(AddressHolder ah, IUDPTransport transport)
	{
		if (ah != null)
		{
			if (!ah.shared)
				transport.unbind(ah.address);
			else
				portSharingManager.unbind(this, ah.address);
		}		
	}
	
	public void unbind(InetSocketAddress bindAddress)
	{
		AddressHolder ah = null;
		IUDPTransport ut = null;
		synchronized(lock)
		{
			ah = addressHolders.remove(bindAddress);
			if (ah != null)
			{
				if (!ah.shared)
					ut = getOrCreateTransport();
			}
		}
		unbind(ah, ut);	
	}
	
	public void unbindAll()
	{
		List<AddressHolder> tmpHolders = new ArrayList<AddressHolder>();
		// There is only one inner transport, so the last value assigned serves every non-shared
		// holder. It stays null when all holders are shared, and the shared branch never uses it.
		IUDPTransport ut = null;
		synchronized(lock)
		{
			for(AddressHolder ah : addressHolders.values())
			{
				if (ah != null)
				{
					if (!ah.shared)
						ut = getOrCreateTransport();					
					tmpHolders.add(ah);
				}
			}
			
			addressHolders.clear();
		}
		
		for(AddressHolder ah : tmpHolders)
			unbind(ah, ut);
	}
	
	public boolean isMulticast()
	{
		return multicast;
	}

	/**
	 * Only affects which transport type a later first bind or unbind creates.
	 */
	public void setMulticast(boolean multicast)
	{
		this.multicast = multicast;
	}
}
