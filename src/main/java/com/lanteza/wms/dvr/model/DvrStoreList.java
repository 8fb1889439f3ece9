/*
 * Map of DVR store definitions keyed by name. getDvrStoreDefs returns the live map, the only shown
 * way to add entries. getDvrStoreDef gives null for an unknown name.
 */
package com.lanteza.wms.dvr.model;

import java.util.HashMap;
import java.util.Map;

/**
 * The DVR stores defined for a virtual host, by name
 */
public class DvrStoreList
{
	private Map<String, DvrStoreItem> dvrStoreDefs = new HashMap<String, DvrStoreItem>();

	public Map<String, DvrStoreItem> getDvrStoreDefs()
	{
		return this.dvrStoreDefs;
	}

	public DvrStoreItem getDvrStoreDef(String name)
	{
		return this.dvrStoreDefs.get(name);
	}

	public boolean containsDvrStoreDef(String name)
	{
		return this.dvrStoreDefs.containsKey(name);
	}

	@Override
	public String toString()
	{
		return "DvrStoreList" + this.dvrStoreDefs;
	}
}
