/*
 * Named depacketizer items, with all access synchronized and names kept in first-insertion order.
 */
package com.lanteza.wms.rtp.depacketizer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RTPDePacketizerList
{
	private Map<String, RTPDePacketizerItem> items = new HashMap<String, RTPDePacketizerItem>();
	private List<String> names = new ArrayList<String>();

	public synchronized void put(String name, RTPDePacketizerItem item)
	{
		// Replacing an existing name keeps its original place in the name list.
		if (items.put(name, item) == null)
			names.add(name);
	}

	public synchronized boolean exists(String name)
	{
		return items.containsKey(name);
	}

	public synchronized RTPDePacketizerItem getDePacketizerItem(String name)
	{
		return items.get(name);
	}

	public synchronized List<String> getDePacketizerItemNames()
	{
		// Returns a copy, so callers can iterate while others add.
		return new ArrayList<String>(names);
	}
}
