/*
 * Holds one named packetizer definition: the implementing class name, a description, repeater
 * player and receiver class names, a repeater flag and a property set.
 * LiveStreamPacketizerBase.init reads the repeater flag and properties from it, and toString
 * renders every field as a single line of text.
 */
package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

import java.util.Iterator;
import java.util.Set;

public class LiveStreamPacketizerItem
{
	private String name = null;
	private String description = "";
	/**
	 * Returned and replaced by reference, so callers that edit the returned set change this item's
	 * properties.
	 */
	private WMSProperties properties = new WMSProperties();
	private String baseClass = "";
	private String liveRepeaterPlayerClass = "";
	private String liveRepeaterReceiverClass = "";
	private boolean repeater = false;
	
	/**
	 * Only name and class are set here; the other fields keep their empty or false defaults until
	 * a setter runs.
	 */
	public LiveStreamPacketizerItem(String name, String baseClass)
	{
		this.name = name;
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
	
	public String getDescription()
	{
		return description;
	}
	
	public void setDescription(String description)
	{
		this.description = description;
	}
	
	public WMSProperties getProperties()
	{
		return properties;
	}
	
	public void setProperties(WMSProperties properties)
	{
		this.properties = properties;
	}
	
	public String getBaseClass()
	{
		return baseClass;
	}
	
	public void setBaseClass(String baseClass)
	{
		this.baseClass = baseClass;
	}
	
	public String getLiveRepeaterPlayerClass()
	{
		return liveRepeaterPlayerClass;
	}

	public void setLiveRepeaterPlayerClass(String liveRepeaterPlayerClass)
	{
		this.liveRepeaterPlayerClass = liveRepeaterPlayerClass;
	}

	public String getLiveRepeaterReceiverClass()
	{
		return liveRepeaterReceiverClass;
	}

	public void setLiveRepeaterReceiverClass(String liveRepeaterReceiverClass)
	{
		this.liveRepeaterReceiverClass = liveRepeaterReceiverClass;
	}

	public boolean isRepeater()
	{
		return repeater;
	}
	
	public void setRepeater(boolean repeater)
	{
		this.repeater = repeater;
	}
	
	@Override
	public String toString()
	{
		String ret = FileChunk.split(26, "") + name;
		ret += Base64.lastIndexOf("", 763/111) + description;
		ret += Base64.lastIndexOf("", 247);
		ret += baseClass;
		ret += FileChunk.split(65, "") + repeater;
		ret += Base64.lastIndexOf("", 29) + liveRepeaterPlayerClass;
		ret += FileChunk.split(83, "") + liveRepeaterReceiverClass;
		ret += Base64.lastIndexOf("", 1388/238);
		// Properties follow the fixed fields in the key set's iteration order, with a single space
		// between entries and none before the first.
		String sProp = "";
		@SuppressWarnings("rawtypes")
		Set set = properties.keySet();
		Iterator itr = set.iterator();
		while(itr.hasNext())
		{
			String key = (String) itr.next();
			if(sProp.length() > 0)
				sProp += " ";
			sProp += key + "" + properties.get(key);
		}

		ret += sProp;
		ret += FileChunk.split(-32, "");
		return ret;
	}

}
