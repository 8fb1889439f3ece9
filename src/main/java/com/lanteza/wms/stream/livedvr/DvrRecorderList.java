/*
 * Wraps a HashMap from recorder name to DvrRecorderItem. getDvrRecorderDefs returns the map
 * itself, so definitions are added or removed through it. An unknown name makes getDvrRecorderDef
 * return null.
 */
package com.lanteza.wms.stream.livedvr;

import java.util.HashMap;
import java.util.Map;

/**
 * The DVR recorders defined for a virtual host, by name
 */
public class DvrRecorderList
{
	private Map<String, DvrRecorderItem> dvrRecorderDefs = new HashMap<String, DvrRecorderItem>();

	public Map<String, DvrRecorderItem> getDvrRecorderDefs()
	{
		return this.dvrRecorderDefs;
	}

	public DvrRecorderItem getDvrRecorderDef(String name)
	{
		return this.dvrRecorderDefs.get(name);
	}

	public boolean containsDvrRecorderDef(String name)
	{
		return this.dvrRecorderDefs.containsKey(name);
	}

	@Override
	public String toString()
	{
		return "DvrRecorderList" + this.dvrRecorderDefs;
	}
}
