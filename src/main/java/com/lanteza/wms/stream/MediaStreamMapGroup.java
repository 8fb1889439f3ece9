/*
 * Keeps a named set of stream names, plus an id, a media list and optional properties. Every
 * access to the set locks on the set itself. toHashString caches a string built from the group
 * name and the sorted names. add, addAll and remove discard that cache, so the next call rebuilds
 * it.
 */
package com.lanteza.wms.stream;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.medialist.MediaList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MediaStreamMapGroup
{
    private Set<String> names = new HashSet<String>();
    private String name = Base64.lastIndexOf("", 5 * 53);
    /**
     * Stays -1 until setId assigns a value.
     */
    private long id = -1;
    private String hashString = null;
   	private MediaList mediaList = null;
   	private WMSProperties properties = null;
    
    public boolean add(String  s)
    {
    	synchronized (names)
		{
    		// clear hash string
    		this.hashString = null;
			return names.add(s);
		}
	}
	
	public boolean addAll(Collection<String>  c)
    {
    	synchronized (names)
		{
    		// clear hash string
    		this.hashString = null;
			return names.addAll(c);
		}
	}

	public boolean remove(String s)
    {
    	synchronized (names)
		{
    		// clear hash string
    		this.hashString = null;
			return names.remove(s);
		}
	}

	public boolean contains(String s)
    {
    	synchronized (names)
		{
			return names.contains(s);
		}
	}

	public void addNamesToSet(Set<String> s)
    {
    	synchronized (names)
		{
    		s.addAll(names);
		}
    }

    
    /**
     * Returns a copy, so callers can iterate it without holding the lock.
     */
    public Set<String> getNames()
    {
    	Set<String> nameSet = new HashSet<String>();
    	
    	synchronized (names)
		{
    		nameSet.addAll(names);
		}
    	
    	return nameSet;
    }
	
	/**
	 * Example: with name "g" and names {"b","a"}, the result is "gab", because the names are
	 * sorted and appended with no separator. Only add, addAll and remove reset the cache, so a
	 * cached string keeps the name it was built with even after setName.
	 */
	public String toHashString()
	{
    	synchronized (names)
		{
    		if (hashString != null)
    			return hashString;
		}
    		
		String ret = "";
		
		ret += this.name + "";
        List<String> nameList = new ArrayList<String>();
    	synchronized (names)
		{
	        nameList.addAll(names);
    		Collections.sort(nameList);
			for(String s : nameList)
			{
				ret += s+"";
			}
		
			this.hashString = ret;
			return ret;
		}
	}
	
	public String getName()
    {
    	return name;
    }

	public void setName(String name)
    {
    	this.name = name;
    }
	
	public long getId()
	{
		return id;
	}

	public void setId(long id)
	{
		this.id = id;
	}
	
	public MediaList getMediaList()
	{
		return mediaList;
	}

	public void setMediaList(MediaList mediaList)
	{
		this.mediaList = mediaList;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	/**
	 * The no-argument getProperties may return null; passing true creates an empty set on the
	 * first call.
	 */
	public WMSProperties getProperties(boolean createProperties)
	{
		if (createProperties && properties == null)
			properties = new WMSProperties();
		
		return properties;
	}

}
