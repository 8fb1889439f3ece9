/*
 * Keeps the virtual host items by name and tells registered listeners when items are created,
 * updated or destroyed. reloadConfig works by mark and sweep: it clears every item's visited flag,
 * loads the config file through VHostListUtils, and then destroys and removes each item the load
 * left unvisited. The map and the listener list each act as their own lock.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.util.VHostListUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VHostList
{
    private Map<String, VHostItem> vHostMap = new HashMap<String, VHostItem>();
    private List<IVHostItemNotify> listeners = new ArrayList<>();
    
    public VHostList()
	{
        super();
    }

	public void loadConfig()
    {
        // When Bootstrap gives no path, a message goes to standard output and the map is left
        // unchanged.
        String vhostsPath =  Bootstrap.getVHostsXMLURL();
        
        if (vhostsPath != null)
            VHostListUtils.loadConfigFile(this, vhostsPath);
        else 
        {
        	System.out.println(Base64.lastIndexOf("", 1476/216));
        }
	}

    public void reloadConfig()
    {
        // The three steps must run in this order. If the path is null, loadConfig marks nothing,
        // so every item is destroyed; for example, with three hosts loaded, all three listeners'
        // destroy calls run and the map ends empty.
        resetVisitedFlags();
        loadConfig();
        removeUnvisitedItems();
    }

    private final void resetVisitedFlags()
    {
        synchronized(vHostMap)
        {
            for(VHostItem vhost : vHostMap.values())
                vhost.setVisited(false);
        }
    }
    
    private final void removeUnvisitedItems() {
        synchronized(vHostMap)
        {
            // The keys are copied first because removing from a HashMap while iterating its own
            // key set would throw ConcurrentModificationException. The destroy notice goes out
            // before removal and while the map lock is held.
            List<String> keys = new ArrayList<>(vHostMap.keySet());
            for(String key : keys)
            {
                VHostItem vhost = vHostMap.get(key);
                
                if (!vhost.isVisited())
                {
                    notifyVHostItemDestroy(vhost);
                    vHostMap.remove(key);
                }
            }
        }
    }

    /**
     * Returns the live map, not a copy, so callers that iterate or change it should synchronize on
     * it as this class does.
     */
    public Map<String, VHostItem> getVHostMap()
    {
        return vHostMap;
    }
    
    public void addVHostItemListener(IVHostItemNotify listener)
	{
        synchronized(listeners)
        { 
            listeners.add(listener);
        }        
	}
	
	public void removeVHostItemListener(IVHostItemNotify listener)
	{
        synchronized(listeners)
        {
            listeners.remove(listener);
        }
	}

	public void notifyVHostItemCreate(VHostItem vhostItem)
	{
        // Listeners are copied under the lock and called outside it, so a listener can add or
        // remove listeners during the callback without a ConcurrentModificationException. The same
        // pattern is used for create, update and destroy.
        List<IVHostItemNotify> listeners = null;
        synchronized(this.listeners)
        {
            listeners = new ArrayList<IVHostItemNotify>(this.listeners);
        }
        for(IVHostItemNotify listener: listeners)
        {
            listener.onVHostItemCreate(vhostItem);
        }		
	}

	public void notifyVHostItemUpdate(VHostItem vhostItem)
	{
        List<IVHostItemNotify> listeners = null;
        synchronized(this.listeners)
        {
            listeners = new ArrayList<IVHostItemNotify>(this.listeners);
        }
		for(IVHostItemNotify listener: listeners)
		{
			listener.onVHostItemUpdate(vhostItem);
		}		
	}

	public void notifyVHostItemDestroy(VHostItem vhostItem)
	{
        List<IVHostItemNotify> listeners = null;
        synchronized(this.listeners)
        {
            listeners = new ArrayList<IVHostItemNotify>(this.listeners);
        }
		for(IVHostItemNotify listener: listeners)
		{
			listener.onVHostItemDestroy(vhostItem);
		}		
	}
	
	/**
	 * Returns a copy taken under the map lock, so later changes to the map don't show in the
	 * returned list. getVHostItems below works the same way.
	 */
	public List<String> getVHostNames() {
        List<String> names = null;
        
        synchronized(vHostMap)
        {
            names = new ArrayList<String>(vHostMap.keySet());
        }
        
	    return names;
	}

    public List<VHostItem> getVHostItems() {
        List<VHostItem> items = null;
        
        synchronized(vHostMap)
        {
            items = new ArrayList<VHostItem>(vHostMap.values());
        }
        
        return items;
    }
}
