/*
 * Configuration entry for one HTTP streamer. It holds a name, a description, a base class, the
 * optional class names of its application context, request filter, live packetizer and repeater,
 * an idle frequency and free-form properties. Every field can be changed through a setter except
 * properties: that object is created once and handed out by reference, so callers fill it in
 * place.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.WMSProperties;

public class HTTPStreamerItem
{
	private String name = null;
	private String description = "";
	/**
	 * Never null; getProperties returns this same instance, so a change made through it is seen by
	 * everyone who holds the item.
	 */
	private WMSProperties properties = new WMSProperties();
	private String baseClass = "";
	/**
	 * These class names stay null until a setter is called; unlike description, they have no empty
	 * default.
	 */
	private String applicationContextClass = null;
	private String requestFilter = null;
	private String liveStreamPacketizer = null;
	private String liveStreamRepeater = null;
	/**
	 * Stays -1 until setIdleFrequency is called.
	 */
	private int idleFrequency = -1;

	public HTTPStreamerItem(String name, String baseClass)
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

	public String getBaseClass()
	{
		return baseClass;
	}

	public void setBaseClass(String baseClass)
	{
		this.baseClass = baseClass;
	}

	public String getApplicationContextClass()
	{
		return applicationContextClass;
	}

	public void setApplicationContextClass(String applicationContextClass)
	{
		this.applicationContextClass = applicationContextClass;
	}

	public String getRequestFilter()
	{
		return requestFilter;
	}

	public void setRequestFilter(String requestFilter)
	{
		this.requestFilter = requestFilter;
	}

	public String getLiveStreamPacketizer()
	{
		return liveStreamPacketizer;
	}

	public void setLiveStreamPacketizer(String liveStreamPacketizer)
	{
		this.liveStreamPacketizer = liveStreamPacketizer;
	}

	public String getLiveStreamRepeater()
	{
		return liveStreamRepeater;
	}

	public void setLiveStreamRepeater(String liveStreamRepeater)
	{
		this.liveStreamRepeater = liveStreamRepeater;
	}

	public int getIdleFrequency()
	{
		return idleFrequency;
	}

	public void setIdleFrequency(int idleFrequency)
	{
		this.idleFrequency = idleFrequency;
	}

	@Override
	public String toString()
	{
		// The description is left out of this string, and the properties are printed through their
		// own toString.
		return "HTTPStreamerItem[name:"+name+" baseClass:"+baseClass+" applicationContextClass:"+applicationContextClass+" requestFilter:"+requestFilter+" liveStreamPacketizer:"+liveStreamPacketizer+" liveStreamRepeater:"+liveStreamRepeater+" idleFrequency:"+idleFrequency+" properties:"+properties+"]";
	}
}
