/*
 * Counts a response's bytes and write requests: incTotalSize raises both total and remaining,
 * decRemaingSize lowers remaining as bytes go out, and getSent is their difference. The packet
 * count tracks writes not yet completed, and the send and complete times stay -1 until set. The
 * class has no lock of its own; the shown callers reach it from ClientWriteListener's synchronized
 * methods.
 */
package com.lanteza.wms.client;

import java.util.HashMap;
import java.util.Map;

/**
 * Bytes and write requests of one response on their way to the socket, with the players'
 * tracking objects that went out in it (by key).
 */
public class ClientResponseTracker
{
	private long totalSize = 0;
	private long remaining = 0;
	private int packetCount = 0;
	private long sendTime = -1;
	private long completeTime = -1;
	private Map<String, Object> info = new HashMap<String, Object>();

	// returns the total size after the add
	public long incTotalSize(int size)
	{
		// E.g. adding 1000 and 500 then writing 600 gives size 1500, remaining 900 and sent 600.
		totalSize += size;
		remaining += size;
		return totalSize;
	}

	public long decRemaingSize(long size)
	{
		// Remaining is not clamped, so subtracting more than was added makes it negative.
		remaining -= size;
		return remaining;
	}

	public void incPacketCount()
	{
		packetCount++;
	}

	public void decPacketCount()
	{
		packetCount--;
	}

	public int getPacketCount()
	{
		return packetCount;
	}

	public long getSize()
	{
		return totalSize;
	}

	public long getRemaining()
	{
		return remaining;
	}

	public long getSent()
	{
		return totalSize - remaining;
	}

	public void setSendTime(long sendTime)
	{
		this.sendTime = sendTime;
	}

	public long getSendTime()
	{
		return sendTime;
	}

	public void setCompleteTime(long completeTime)
	{
		this.completeTime = completeTime;
	}

	public long getCompleteTime()
	{
		return completeTime;
	}

	public void putInfo(String key, Object value)
	{
		info.put(key, value);
	}

	public Object getInfo(String key)
	{
		return info.get(key);
	}
}
