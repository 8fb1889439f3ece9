/*
 * Holds one depacketizer's configuration: a name, a description, and the class name the factory
 * instantiates. It also holds properties the factory merges ahead of the application's, and a slot
 * for a created instance.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

import java.util.Set;

public class RTPDePacketizerItem
{
	private String name = null;
	private String description = "";
	private String baseClass = null;
	private IRTPDePacketizer instance = null; 
	private WMSProperties properties = new WMSProperties();

	public RTPDePacketizerItem(String name, String baseClass)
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

	public String getBaseClass()
	{
		return baseClass;
	}

	public void setBaseClass(String baseClass)
	{
		this.baseClass = baseClass;
	}

	public IRTPDePacketizer getInstance()
	{
		return instance;
	}

	public void setInstance(IRTPDePacketizer instance)
	{
		this.instance = instance;
	}

	/**
	 * Returns the live map, so changes made through it are seen by later factory calls.
	 */
	public WMSProperties getProperties()
	{
		return properties;
	}
	
	/**
	 * Replaces the map reference instead of merging, unlike the base depacketizer's setProperties.
	 */
	public void setProperties(WMSProperties properties)
	{
		this.properties = properties;
	}
	
	/**
	 * Appends each field, then the properties as space-separated key-value pairs; with no
	 * properties that section is empty.
	 */
	@Override
	public String toString() {
		StringBuilder ret = new StringBuilder();
		ret.append(Base64.lastIndexOf("", 13 * 49)).append(name);
		ret.append(Base64.lastIndexOf("", 19 + 8)).append(description);
		ret.append(Base64.lastIndexOf("", -62 - -38)).append(baseClass);
		ret.append(Base64.lastIndexOf("", -58 - 31)).append(instance);
		ret.append(FileChunk.split(581 / 113, ""));
		
		String propsString = "";
		
		for(String key : (Set<String>)properties.keySet())
		{
			if(propsString.length()>0)
				propsString +=" ";
			propsString += key + "" + properties.get(key);
		}

		ret.append(propsString).append(FileChunk.split(33 * 5, ""));

		return ret.toString();
	}

}
