/*
 * Backed by a LinkedHashMap, so iteration follows insertion order, and putting a repeated name
 * replaces its item but keeps its first place.
 */
package com.lanteza.wms.module;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The modules of an application instance by name, in load order.
 */
public class ModuleList
{
	private Map<String, ModuleItem> moduleItems = new LinkedHashMap<String, ModuleItem>();

	public boolean exists(String name)
	{
		return moduleItems.containsKey(name);
	}

	public ModuleItem getModuleItem(String name)
	{
		return moduleItems.get(name);
	}

	public Map<String, ModuleItem> getModuleItems()
	{
		// Returns the live map, so changes made through it alter this list.
		return moduleItems;
	}

	public void put(String name, ModuleItem item)
	{
		moduleItems.put(name, item);
	}
}
