/*
 * A named transcoder definition: the class to instantiate, a description and a mutable property
 * set that LiveStreamTranscoderBase.init copies. Name and base class are fixed at construction;
 * getProperties returns the live set, so changes to it reach every later init.
 */
package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.application.WMSProperties;

public class LiveStreamTranscoderItem
{
	private String name = null;
	private String description = "";
	private WMSProperties properties = new WMSProperties();
	private String baseClass = "";

	public LiveStreamTranscoderItem(String name, String baseClass)
	{
		this.name = name;
		this.baseClass = baseClass;
	}

	public String getName()
	{
		return name;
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

	public String getBaseClass()
	{
		return baseClass;
	}

	@Override
	public String toString()
	{
		return "LiveStreamTranscoderItem{name=" + name + ", description=" + description + ", baseClass=" + baseClass + ", properties=" + properties + "}";
	}
}
