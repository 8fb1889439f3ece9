/*
 * Process-wide registry of virtual hosts by name, with listeners told about create, init, client
 * connect and shutdown. getInstance creates a host lazily, init configures it, and shutdown logs,
 * notifies start, shuts the host down, removes it and notifies completion, in that order. The host
 * map has no locking. The listener list is locked and copied before each notification.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.Server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VHostSingleton
{	
	/**
	 * Maps names to VHost objects. It holds only hosts created through getInstance with
	 * createIfNeeded, until shutdown or remove drops them.
	 */
	private static Map vhostMap = new HashMap();
	private static List vhostListeners = new ArrayList();
	/**
	 * Optional; when set, each newly created host is passed to it through Server.onNewVHost, so it
	 * must be a Server instance.
	 */
	private static IServer server = null;
	
	public static IVHost getInstance(String vhostName) 
	{
		return getInstance(vhostName, false);
	}
	
	/**
	 * Returns null when the name is unknown and createIfNeeded is false.
	 */
	public static IVHost getInstance(String vhostName, boolean createIfNeeded)
	{
		// The server hears of a new host before listeners get onVHostCreate, and a name mapped to
		// null counts as missing.
		if (vhostMap.get(vhostName) == null && createIfNeeded)
		{
		    VHost vhost = new VHost(vhostName);
			vhostMap.put(vhostName, vhost);
			if (server != null)
				((Server)server).onNewVHost(vhost);
			notifyVHostCreate(vhost);
	    }
		
		return (IVHost)vhostMap.get(vhostName);
	}

	/**
	 * Does nothing for an unknown name, so the host must first be created via getInstance. Logging
	 * context is set up after vhost.init and before listeners get onVHostInit.
	 */
	public static void init(String vhostName, String vhostConfigFilePath) 
	{
		IVHost vhost = (IVHost)vhostMap.get(vhostName);
		if (vhost != null)
		{
			vhost.init(vhostConfigFilePath);
			WMSLoggerFactory.initContextLogging(vhost);
			WMSLoggerFactory.getLoggerObj(vhost).info(null, null, FileChunk.split(59 * 27, "ortoi"), "vhost-start", 200, vhostName);
			notifyVHostInit(vhost);
		}
	}
	
	public static void setServer(IServer server)
	{
		VHostSingleton.server = server;
	}

	/**
	 * Listeners are notified even for an unknown name and then receive a null host in both
	 * shutdown callbacks.
	 */
	public static void shutdown(String vhostName) 
	{
		IVHost vhost = (IVHost)vhostMap.get(vhostName);
		if (vhost != null)
		{
			WMSLoggerFactory.getLoggerObj(vhost).info(null, null, FileChunk.split(1406 / 241, ""), "vhost-stop", 200, vhostName);
		}
		else
			WMSLoggerFactory.getLogger(VHostSingleton.class).info(null, null, Base64.lastIndexOf("", 51 * 55), "vhost-stop", 200, vhostName);
		notifyVHostShutdownStart(vhost);
		if (vhost != null)
			vhost.shutdown();
		// Removed only after vhost.shutdown returns, so getInstance still finds the host while it
		// is shutting down.
		vhostMap.remove(vhostName);
		notifyVHostShutdownComplete(vhost);
	}

	public static List getVHostNames()
	{
		return new ArrayList(vhostMap.keySet());
	}
	
	/**
	 * Drops the name without shutting the host down or notifying listeners.
	 */
	public static void remove(String vhostName)
	{
		vhostMap.remove(vhostName);
	}
	
	public static void addVHostListener(IVHostNotify listener)
	{
		synchronized(vhostListeners)
		{
			vhostListeners.add(listener);
		}
	}

	/**
	 * Removes a listener added with addVHostListener; removing one that was never added changes
	 * nothing.
	 */
	public static void removeApplicationListener(IVHostNotify listener)
	{
		synchronized(vhostListeners)
		{
			vhostListeners.remove(listener);
		}
	}

    /**
     * Listeners run outside the lock on a copy of the list, so a listener that adds or removes
     * listeners affects only later notifications. An exception from one listener stops the rest
     * from being called.
     */
    public static void notifyVHostClientConnect(IVHost vhost, IClient client, RequestFunction function, AMFDataList params)
    {
        ArrayList<IVHostNotify> entryList = null;
        synchronized(vhostListeners)
        {
        	entryList = new ArrayList<IVHostNotify>(vhostListeners);
        }
        for(IVHostNotify entry : entryList)
        {
        	entry.onVHostClientConnect(vhost, client, function, params);
        }
    }
    
	public static void notifyVHostCreate(IVHost vhost)
	{
		ArrayList<IVHostNotify> entryList = null;
		synchronized(vhostListeners)
		{
			entryList = new ArrayList<IVHostNotify>(vhostListeners);
		}
		for(IVHostNotify entry : entryList)
		{
			entry.onVHostCreate(vhost);
		}
	}

	public static void notifyVHostInit(IVHost vhost)
	{
		ArrayList<IVHostNotify> entryList = null;
		synchronized(vhostListeners)
		{
			entryList = new ArrayList<IVHostNotify>(vhostListeners);
		}
		for(IVHostNotify entry : entryList)
		{
			entry.onVHostInit(vhost);
		}
	}

	public static void notifyVHostShutdownStart(IVHost vhost)
	{
		ArrayList<IVHostNotify> entryList = null;
		synchronized(vhostListeners)
		{
			entryList = new ArrayList<IVHostNotify>(vhostListeners);
		}
		for(IVHostNotify entry : entryList)
		{
			entry.onVHostShutdownStart(vhost);
		}
	}

	public static void notifyVHostShutdownComplete(IVHost vhost)
	{
		ArrayList<IVHostNotify> entryList = null;
		synchronized(vhostListeners)
		{
			entryList = new ArrayList<IVHostNotify>(vhostListeners);
		}
		for(IVHostNotify entry : entryList)
		{
			entry.onVHostShutdownComplete(vhost);
		}
	}
	
	
}
