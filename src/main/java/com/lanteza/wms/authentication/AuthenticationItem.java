/*
 * A plain holder: name and value are fixed at construction, only the description can be set later,
 * and the properties start empty and are filled through the returned object.
 */
package com.lanteza.wms.authentication;

import com.lanteza.wms.application.WMSProperties;

// One authentication method of a vhost: its name, the class that implements it and its properties
public class AuthenticationItem
{
	private String name = null;
	private String value = null;
	private String description = null;
	private WMSProperties properties = new WMSProperties();

	public AuthenticationItem(String name, String value)
	{
		this.name = name;
		this.value = value;
	}

	public String getName()
	{
		return name;
	}

	/**
	 * AuthenticationFactory uses this as the fully qualified name of the class to instantiate.
	 */
	public String getValue()
	{
		return value;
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
}
