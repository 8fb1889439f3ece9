/*
 * Keeps a process-wide registry that shares one multicast listener thread per address among many
 * numeric ids, counting references by those ids. acquireAuthorizer registers the id under mapLock
 * and starts the listener outside the lock. releaseAuthorizer removes an id and shuts the thread
 * down when the entry's last id goes. For example, acquiring "a" twice yields ids 1 and 2 on one
 * thread. Releasing 1 keeps the thread running, and releasing 2 stops it.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.multicast;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SmoothStreamingMulticastAuthorizers
{
	public static Object staticLock = new Object();
	public static SmoothStreamingMulticastAuthorizers instance = null;
	
	class AuthorizerEntry
	{
		Set<Long> ids = new HashSet<Long>();
		String address = null;
		SmoothStreamingMulticastAuthorizer authorizer = null;
	}
	
	/**
	 * Ids start at 1 and only increase, so 0 is never issued.
	 */
	private long nextId = 1;
	private Map<Long, AuthorizerEntry> entriesById = new HashMap<Long, AuthorizerEntry>();
	private Map<String, AuthorizerEntry> entriesByAddress = new HashMap<String, AuthorizerEntry>();
	private Object mapLock = new Object();
	
	/**
	 * Creates the instance lazily under staticLock, so concurrent first calls get one registry.
	 */
	public static SmoothStreamingMulticastAuthorizers getInstance()
	{
		synchronized(staticLock)
		{
			if (instance == null)
			{
				instance = new SmoothStreamingMulticastAuthorizers();
			}
			return instance;
		}
	}
	
	/**
	 * Returns null for an id that was never issued or was already released.
	 */
	public SmoothStreamingMulticastAuthorizer getAuthorizer(long id)
	{
		SmoothStreamingMulticastAuthorizer authorizer = null;
		Long lid = new Long(id);
		synchronized(mapLock)
		{
			AuthorizerEntry entry = entriesById.get(lid);
			if (entry != null)
				authorizer = entry.authorizer;
		}
		return authorizer;
	}
	
	/**
	 * A second release of the same id finds nothing and returns false. shutdown is called outside
	 * mapLock, and the thread stops on its next flag check.
	 */
	public boolean releaseAuthorizer(long id)
	{
		boolean retv = false;
		Long lid = new Long(id);
		AuthorizerEntry entry = null;
		boolean removeEntry = false;

		synchronized(mapLock)
		{
			entry = entriesById.remove(lid);
			if (entry != null)
			{
				retv = true;
				entry.ids.remove(lid);
				if (entry.ids.size() <= 0)
				{
					entriesByAddress.remove(entry.address);
					removeEntry = true;
				}
			}
		}
		if (removeEntry)
		{
			try
			{
				entry.authorizer.shutdown();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizers.class).error(FileChunk.split(93 - 90, "") + e.toString());
			}
		}
		
		return retv;
	}
	
	public long acquireAuthorizer(String address)
	{
		return acquireAuthorizer(address, 0);
	}
	
	/**
	 * A failed init is caught and logged inside the authorizer. The entry and the id stay
	 * registered, so the id must still be released. Another caller can obtain the same entry
	 * before init has finished.
	 */
	public long acquireAuthorizer(String address, int port)
	{
		long retv = -1;
		boolean initEntry = false;
		AuthorizerEntry entry = null;
		synchronized(mapLock)
		{
			entry = entriesByAddress.get(address);
			if (entry == null)
			{
				entry = new AuthorizerEntry();
				entry.address = address;
				entry.authorizer = new SmoothStreamingMulticastAuthorizer(address);
				initEntry = true;
				entriesByAddress.put(address, entry);
			}
			
			retv = nextId;
			Long lid = new Long(nextId);
			entry.ids.add(lid);
			
			entriesById.put(lid, entry);
			nextId++;
		}
		
		if (initEntry)
		{
			try
			{
				entry.authorizer.init();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizers.class).error(Base64.lastIndexOf("", 27 * 33) + e.toString());
			}
		}
		return retv;
	}

}
