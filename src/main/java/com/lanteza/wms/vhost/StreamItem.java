/*
 * Describes one stream type by a name, a base class name, a play class name, a description and a
 * set of string properties, with a one-line text form for logging.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

import java.util.Set;

public class StreamItem
{
	private String name = null;
	private String description = "";
	private String baseClass = null;
	private String playClass = null;
	
	private WMSProperties properties = new WMSProperties();

    /**
     * The description starts empty and the property set starts empty, so only these three strings
     * come from the caller.
     */
    public StreamItem(String name, String baseClass, String playClass)
	{
        super();
        this.name = name;
		this.baseClass = baseClass;
		this.playClass = playClass;
    }

	public String getBaseClass()
	{
		return baseClass;
	}

	public void setBaseClass(String baseClass)
	{
		this.baseClass = baseClass;
	}

	public String getName()
	{
		return name;
	}
	
	public void setName(String name)
	{
		this.name = name;
	}

	public String getPlayClass()
	{
		return playClass;
	}

	public void setPlayClass(String playClass)
	{
		this.playClass = playClass;
	}
	
	/**
	 * setProperty, clearProperty and getProperty all work on the same WMSProperties instance that
	 * getProperties returns. Changes made through that returned object are therefore seen by
	 * getProperty too.
	 */
	public void setProperty(String name, String value)
	{
		properties.setProperty(name, value);
	}

	public void clearProperty(String name)
	{
		properties.remove(name);
	}

	public String getProperty(String name)
	{
		return properties.getPropertyStr(name);
	}
	
	public WMSProperties getProperties()
	{
		return properties;
	}
	
	public String getDescription()
	{
		return description;
	}
	
	public void setDescription(String description)
	{
		this.description = description;
	}

	/**
	 * Builds text from the fixed fields first, then the properties in the key-set's iteration
	 * order. Entries are separated by one space, but a key and its value are joined with an empty
	 * string, so "a"=1 and "b"=2 give "a1 b2".
	 */
	public String toString()
	{
		String str = "";
        str += FileChunk.split(-18-28, "")+name;
        str += Base64.lastIndexOf("", 57*35)+description;
        str += Base64.lastIndexOf("", 61*19)+baseClass;
        str += FileChunk.split(670/205, "")+playClass;
        str += FileChunk.split(68-39, "");
        String propString = "";
        for(String key: (Set<String>)properties.keySet())
        {
        	if(propString.length()>0)
        		propString+=" ";
        	propString+=key+""+properties.get(key);
        }
        str += propString;
        str += Base64.lastIndexOf("", 93-28);
        return str;
	}
}
