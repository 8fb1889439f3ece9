/*
 * Holds the ordered renditions of one segment, plus optional properties and a back-reference to
 * its MediaList. addRendition gives each rendition this segment's current lock and a
 * back-reference to this segment. MediaList.addSegment in turn replaces this segment's lock with
 * the list's, through setLock. toString and toSMILString wrap each rendition's own output, in list
 * order, in fixed text.
 */
package com.lanteza.wms.medialist;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class MediaListSegment
{
	protected Object lock=new Object();
    /**
     * a reference to the containing MediaList object
     */
    protected MediaList mediaList=null;
    /**
     * the list of all rendition data for this check point.
     */
    protected List<MediaListRendition> renditions = new ArrayList<MediaListRendition>();
    /**
     * Properties for this instance.  Used in scripts and modules as a way to associate properties with an object.
     */
    protected WMSProperties properties = null;

	/**
	 * Starts with a fixed header, then adds properties only when they exist, each key with a
	 * separator and its value and nulls replaced by a fixed marker, then each rendition's
	 * toString.
	 */
	public String toString()
    {
    	StringBuffer s = new StringBuffer();
    	s.append(FileChunk.split(55 * 13, ""));
    	if (properties != null)
    	{
    		s.append(FileChunk.split(-11 - 42, ""));
    		for (String key: (Set<String>) properties.keySet())
    		{
    			Object o = properties.get(key);
    			if (o == null)
    				o = FileChunk.split(853 / 160, "");
    			else
    				o= "" + o.toString() + "";
    			s.append(key + FileChunk.split(154 / 41, "") + o + "");
    		}
    		s.append(FileChunk.split(68 + 122, ""));
    	}
    	s.append(Base64.lastIndexOf("", 70 - 24));
    	for(MediaListRendition rend : renditions)
    	{
    		s.append(rend.toString()+"");
    	}
    	s.append("");
    	s.append("");
    	return s.toString();
    }
    
    /**
     * An empty rendition list yields only the fixed opening and closing text.
     */
    public String toSMILString()
    {  	
    	StringBuffer s = new StringBuffer();
    
    	s.append(Base64.lastIndexOf("", 945 / 173));
    	for(MediaListRendition rend : renditions)
    	{
        	String aRend = rend.toSMILString();
        	s.append(aRend);
    	}
    	s.append(FileChunk.split(21 * 9, ""));
    	return s.toString();
    }

    public List<MediaListRendition> getRenditions()
    {
    	// The snapshot is taken under the lock, so adding to or removing from it leaves this
    	// segment unchanged.
    	List<MediaListRendition> rends = new ArrayList<MediaListRendition>();
        synchronized(lock)
        {
        	rends.addAll(this.renditions);
        }
    	return rends;
    }
    
    public void addRendition(MediaListRendition rendition)
    {
        synchronized(lock)
        {
        	renditions.add(rendition);
        	// The rendition now shares this segment's monitor; if the segment was added to a
        	// MediaList first, that is the list's monitor.
        	rendition.setLock(lock);
        	rendition.setMediaListSegment(this);
        }
    }
    
    public void addRendition(int index, MediaListRendition rendition)
    {
        synchronized(lock)
        {
        	// An index at or past the size appends: with 2 renditions, index 7 lands at position
        	// 2. A negative index throws from List.add.
        	if (index < renditions.size())
        		renditions.add(index, rendition);
        	else 
        		renditions.add(rendition);
        	
        	
        	rendition.setLock(lock);
        	rendition.setMediaListSegment(this);
        }
    }
    
    public void removeRendition(MediaListRendition rendition)
    {
        synchronized(lock)
        {
        	renditions.remove(rendition);
        }
    }
    
    public MediaListRendition removeRendition(int index)
    {
        MediaListRendition seg = null;
    	synchronized(lock)
        {
        	// An index at or past the size returns null and removes nothing; a negative index
        	// throws from remove.
        	if (renditions.size() > index)
        	{
        		seg = renditions.remove(index);
        	}
        }
    	return seg;
    }
    
    /**
     * Empties only the rendition list; properties and the MediaList back-reference stay as they
     * are.
     */
    public void clearSegments()
    {
        synchronized(lock)
        {
        	renditions.clear();
        }
    }
    
    public MediaListRendition getFirstRendition()
    {
        MediaListRendition ret = null;
        synchronized(lock)
        {
        	if (renditions.size() > 0)
        		ret = renditions.get(0);
        }

    	return ret;
    }
        
    public MediaListRendition getRendition(int index)
    {
        MediaListRendition ret = null;
        synchronized(lock)
        {
        	if (renditions.size() > index)
        		ret = renditions.get(index);
        }

    	return ret;
    }
    
    public Object getLock()
    {
    	return lock;
    }
    
    /**
     * MediaList.addSegment calls this so the segment synchronizes on the list's monitor.
     */
    public void setLock(Object lock)
    {
    	this.lock = lock;
    }
    
    /**
     * the reference to the MediaList object that contains this MediaListSegment
     */
	public MediaList getMediaList()
	{
        synchronized(lock)
        {
	    	return mediaList;
        }
	}
	
	public void setMediaList(MediaList mediaList)
	{
        synchronized(lock)
        {
	    	this.mediaList = mediaList;
        }
	}
    
	/**
	 * a name/value pair container for this object
	 * @return the properties instance, or null if none was created
	 */
	public WMSProperties getProperties()
	{
        synchronized(lock)
        {
	    	return properties;
        }
	}
	
	/**
	 * a name/value pair container for this object
	 * @return the properties instance, created first when create is true and none exists
	 */
	public WMSProperties getProperties(boolean create)
	{
        synchronized(lock)
        {
        	// Creating inside the lock gives concurrent callers that pass true one shared
        	// instance.
        	if (create && properties == null)
        		properties = new WMSProperties();
        	return properties;
        }
	}

}
