/*
 * A synchronized map from method name to item; putting an existing name replaces the earlier item,
 * and get returns null for an unknown name.
 */
package com.lanteza.wms.authentication;

import java.util.HashMap;
import java.util.Map;

// The authentication methods of a vhost by name (AuthenticationUtils loads them)
public class AuthenticationList
{
	private Map<String, AuthenticationItem> items = new HashMap<String, AuthenticationItem>();

	public synchronized boolean exists(String name)
	{
		return items.containsKey(name);
	}

	public synchronized void put(String name, AuthenticationItem item)
	{
		items.put(name, item);
	}

	public synchronized AuthenticationItem get(String name)
	{
		return items.get(name);
	}
}
