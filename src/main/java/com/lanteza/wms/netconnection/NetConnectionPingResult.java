/*
 * Tracks outstanding pings by id, each with its send timestamp and the callback to notify. add
 * records an entry, handleResult removes it and fires the callback, and checkPingTimeout fails
 * entries that are more than 12 seconds older than a supplied time. All map access is synchronized
 * on this instance.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class NetConnectionPingResult
{
	private Map pendingPings = new HashMap();

	public NetConnectionPingResult()
	{
	}

	public synchronized boolean exists(int ping)
	{
		Integer i_ping = new Integer(ping);
		return (pendingPings.get(i_ping) != null);
	}

	/**
	 * Each entry is a small map holding the timestamp, the ping id and the callback. A repeated id
	 * replaces the earlier entry, so the earlier callback never fires. The id is returned
	 * unchanged.
	 */
	public synchronized int add(long timestamp, int ping, INetConnectionPingResult result)
	{
		Map pendingPing = new HashMap();
		pendingPing.put(Base64.lastIndexOf("uoio]cfi", 486/96), new Long(timestamp));
		pendingPing.put(FileChunk.split(41 * 17, "isu{Tz"), new Integer(ping));
		pendingPing.put(Base64.lastIndexOf("wct}e~Dng", 26 - -11), result);

		Integer i_ping = new Integer(ping);
		pendingPings.put(i_ping, pendingPing);
		return ping;
	}

	/**
	 * Returns the stored timestamp, or 0 when the id is unknown, for example because it was
	 * already answered or timed out; in that case no callback runs. The callback is invoked after
	 * the lock is released.
	 */
	public long handleResult(INetConnection conn, int ping, boolean bSuccess)
	{
		Integer i_ping = new Integer(ping);
		INetConnectionPingResult result = null;
		long timestamp = 0;
		synchronized(this)
		{
			Map pendingPing = (Map)pendingPings.get(i_ping);
			if (pendingPing != null)
			{
				result = (INetConnectionPingResult)pendingPing.get(FileChunk.split(-44 - -29, "#7 !9\"\u0018:3"));
				timestamp = ((Long)pendingPing.get(FileChunk.split(792/153, "uoio]cfi"))).longValue();
				pendingPings.remove(i_ping);
			}
		}

		if (result != null) result.onResult(conn, timestamp, ping, bSuccess);
		
		return timestamp;
	}
	
	// Pings pending for more than 12 seconds are reported as failed
	public synchronized void checkPingTimeout(INetConnection conn, long timestamp)
	{
		if (pendingPings.size() == 0)
			return;
		
		// The loop iterates a copy of the keys because handleResult removes entries during it;
		// handleResult re-enters this monitor, which Java allows. Example: with timestamp 20000,
		// an entry at 7000 (age 13000) fails, but one at 8000 (age exactly 12000) does not.
		Iterator<Integer> iterator = new ArrayList<Integer>(pendingPings.keySet()).iterator();
		while (iterator.hasNext())
		{
			Integer pingId = iterator.next();
			Map pendingPing = (Map)pendingPings.get(pingId);
			if (pendingPing != null)
			{
				long perviousTimestamp = ((Long)pendingPing.get(FileChunk.split(57 * 9, "qkmcQojm"))).longValue();
				if (timestamp - perviousTimestamp > 12000L)
					handleResult(conn, pingId, false);
			}
		}
	}
}
