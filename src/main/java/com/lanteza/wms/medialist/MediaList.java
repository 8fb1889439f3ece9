/*
 * Holds a named, ordered list of MediaListSegment objects plus optional, lazily created
 * properties, and renders both as text by calling each segment's toString or toSMILString in
 * order. Every mutator synchronizes on one lock object. addSegment passes that same object to the
 * segment through setLock and sets the segment's back-reference, so the list and its segments
 * share one monitor. Readers get copies of the segment list rather than the live list.
 */
package com.lanteza.wms.medialist;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class MediaList
{	
    protected String name =null;
    /**
     * The list of segments.
     */
    protected List<MediaListSegment> segments = new ArrayList<MediaListSegment>();
    /**
     * Properties for this instance.  Used in scripts and modules as a way to associate properties with an object.
     */
    protected WMSProperties properties = null;
    /**
     * Object level and statically shared external instances can use this lock object to syncronize against.
     */
    protected Object lock=new Object();

    
	/**
	 * Builds a text dump in three parts: a fixed header with the name, then a properties section,
	 * then every segment's own toString in list order. The properties section is added only when
	 * properties exist, and lists each key with a separator and its value, with null values
	 * replaced by a fixed marker.
	 */
	public String toString()
    {
    	StringBuffer s = new StringBuffer();
    	s.append(Base64.lastIndexOf("", 27 * 39));
    	s.append(Base64.lastIndexOf("", 98 + 89) + name + FileChunk.split(-7 - -54, ""));
    	if (properties != null)
    	{
    		s.append(Base64.lastIndexOf("", 19 * 15));
    		// The cast assumes every key is a String; a key of another type fails with
    		// ClassCastException when it is assigned to key.
    		for (String key: (Set<String>) properties.keySet())
    		{
    			Object o = properties.get(key);
    			if (o == null)
    				o = FileChunk.split(486 / 137, "");
    			else
    				o= "" + o.toString() + "";
    			s.append(key + Base64.lastIndexOf("", 42 + 114) + o + "");
    		}
    		s.append(Base64.lastIndexOf("", 61 + 78));
    	}
    	s.append(FileChunk.split(26 - -26, ""));
    	for(MediaListSegment segment : segments)
    	{
    		s.append(segment.toString()+"");
    	}
    	s.append("");
    	s.append("");
 	
    	return s.toString();
    }
    
    /**
     * Places the concatenated toSMILString output of each segment between a fixed opening and
     * closing text; an empty list yields just those two.
     */
    public String toSMILString()
    {
    	StringBuffer s = new StringBuffer();
    	s.append(FileChunk.split(57 * 31, ""));
    	for(MediaListSegment segment : segments)
    	{
    		String aSegment = segment.toSMILString();
    		s.append(aSegment);
    	}
    	s.append(Base64.lastIndexOf("", 15 - 63));
    	return s.toString();
    }
    
    /**
     * Unlike clearSegments, this also drops the properties, so getProperties() returns null until
     * getProperties(true) creates a fresh instance; the name is kept.
     */
    public void reset()
    {
        synchronized(lock)
        {
        	segments.clear();
	        properties=null;
        }
    }
    
    /**
     * a copy of the list of all segments for this MediaList object.
     */
    public List<MediaListSegment> getSegment()
    {
    	// The copy is made under the lock, so callers can iterate or change it without affecting
    	// this list, but the segment objects themselves are shared.
    	List<MediaListSegment> segs = new ArrayList<MediaListSegment>();
        synchronized(lock)
        {
        	segs.addAll(this.segments);
        }
    	return segs;
    }
    
    public void addSegment(MediaListSegment segment)
    {
        synchronized(lock)
        {
        	segments.add(segment);
        	// From here on the segment synchronizes on this list's monitor and can reach the list
        	// through getMediaList.
        	segment.setLock(lock);
        	segment.setMediaList(this);
        }
    }
    
    public void addSegment(int index, MediaListSegment segment)
    {
        synchronized(lock)
        {
        	// An index at or past the end appends instead of throwing: with 3 segments, index 5
        	// puts the segment at position 3. A negative index still reaches List.add and throws
        	// IndexOutOfBoundsException.
        	if (index < segments.size())
        		segments.add(index, segment);
        	else 
        		segments.add(segment);
        	
        	
        	segment.setLock(lock);
        	segment.setMediaList(this);
        }
    }
    
    public void removeSegment(MediaListSegment segment)
    {
        synchronized(lock)
        {
        	segments.remove(segment);
        }
    }
    
    public MediaListSegment removeSegment(int index)
    {
        MediaListSegment seg = null;
    	synchronized(lock)
        {
        	// An index at or past the size returns null, and getSegment(int) uses the same test; a
        	// negative index passes it and throws.
        	if (segments.size() > index)
        	{
        		seg = segments.remove(index);
        	}
        }
    	return seg;
    }
    
    public void clearSegments()
    {
        synchronized(lock)
        {
        	segments.clear();
        }
    }
    
    public MediaListSegment getFirstSegment()
    {
        MediaListSegment ret = null;
        synchronized(lock)
        {
        	if (segments.size() > 0)
        		ret = segments.get(0);
        }

    	return ret;
    }
    
    public MediaListSegment getSegment(int index)
    {
        MediaListSegment ret = null;
        synchronized(lock)
        {
        	if (segments.size() > index)
        		ret = segments.get(index);
        }

    	return ret;
    }
    
    /**
     * Exposes the shared monitor so outside code can hold it across several calls, such as reading
     * getSegment() and then calling addSegment.
     */
    public Object getLock()
    {
    	return lock;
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
        	// Creating inside the lock gives concurrent callers that pass true the same instance.
        	if (create && properties == null)
        		properties = new WMSProperties();
	    	return properties;
        }
	}
	
	public String getName()
	{
        synchronized(lock)
        {
	        return name;
        }
	}

	public void setName(String name)
	{
        synchronized(lock)
        {
	        this.name = name;
        }
	}

}
