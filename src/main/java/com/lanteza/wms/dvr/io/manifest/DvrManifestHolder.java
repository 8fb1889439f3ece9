/*
 * Property map of the settings of a stored stream's manifest. The setProperty overloads use put to
 * store each boolean, int or long as a Boolean, Integer or Long object.
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.wms.application.WMSProperties;

/**
 * The settings read from the main manifest of a stored stream, keyed by their element names
 */
public class DvrManifestHolder extends WMSProperties
{
	private static final long serialVersionUID = 1L;

	private String uuid = null;

	public DvrManifestHolder(String uuid)
	{
		this.uuid = uuid;
	}

	public void setProperty(String name, boolean value)
	{
		put(name, Boolean.valueOf(value));
	}

	public void setProperty(String name, int value)
	{
		put(name, Integer.valueOf(value));
	}

	public void setProperty(String name, long value)
	{
		put(name, Long.valueOf(value));
	}
}
