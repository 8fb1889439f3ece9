/*
 * Ids come from a synchronized post-increment, so concurrent callers get distinct values, starting
 * with startId.
 */
package com.lanteza.wms.netconnection;

/**
 * Source of outbound connection ids, counting up from a start value.
 */
public class NetConnectionID
{
	private int nextId = 0;

	public NetConnectionID(int startId)
	{
		this.nextId = startId;
	}

	public synchronized int incNetConnectionID()
	{
		return nextId++;
	}
}
